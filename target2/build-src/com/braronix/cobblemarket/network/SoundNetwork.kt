package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.platform.registerS2CType

/**
 * Registers the network payloads used for sounds.
 */
object SoundNetwork {
    /** Registers [PlaySoundPayload] as a server-to-client payload type via [registerS2CType]. */
    fun register() {
        // Only the server-to-client direction is registered, so this payload is only sent from
        // server to client.
        registerS2CType(PlaySoundPayload.ID, PlaySoundPayload.CODEC)
    }
}
