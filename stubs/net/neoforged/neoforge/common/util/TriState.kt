// Stand-in for NeoForge's TriState: yes, no, or leave it to the game.
package net.neoforged.neoforge.common.util

enum class TriState { TRUE, DEFAULT, FALSE }
