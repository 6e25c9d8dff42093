// Stand-in for Cobblemon's FloatingState: a PosableState for a model drawn outside the world (GUI icons).
package com.cobblemon.mod.common.client.render.models.blockbench;

public class FloatingState extends PosableState {
    public FloatingState() {}
}
