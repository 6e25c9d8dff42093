package com.braronix.cobblemarket.peek;

/**
 * Short-lived, per-thread shields used together with [PlayerListS2CPacketMixin].
 *
 * • [bypassed] lets the correction path of [ClientConnectionMixin] build the
 *   corrective UPDATE_GAME_MODE packet with real gamemodes for a peeked target.
 * • [correcting] lets that same corrective packet bypass [ClientConnectionMixin]'s
 *   interception — otherwise we would rewrite it again and loop forever.
 */
public final class PeekPacketGuard {
    /**
     * A ThreadLocal keeps a flag set on one thread from touching packets built on another. Callers
     * reset it in finally blocks.
     */
    private static final ThreadLocal<Boolean> BYPASS = ThreadLocal.withInitial(() -> Boolean.FALSE);
    private static final ThreadLocal<Boolean> CORRECTING = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private PeekPacketGuard() {}

    /**
     * Never null here, since the initial value is FALSE and the setters take a primitive.
     */
    public static boolean isBypassed() { return BYPASS.get(); }
    public static void setBypassed(boolean value) { BYPASS.set(value); }
    public static boolean isCorrecting() { return CORRECTING.get(); }
    public static void setCorrecting(boolean value) { CORRECTING.set(value); }
}
