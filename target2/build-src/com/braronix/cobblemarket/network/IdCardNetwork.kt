package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.config.CobbleMarketConfig
import com.braronix.cobblemarket.platform.registerC2S
import com.braronix.cobblemarket.platform.registerS2CType
import com.braronix.cobblemarket.platform.sendToPlayer
import com.braronix.cobblemarket.ui.IdCardBackgroundImage

object IdCardNetwork {
    fun register() {
        registerS2CType(IdCardBackgroundPayload.ID, IdCardBackgroundPayload.CODEC)
        registerC2S(RequestIdCardBackgroundPayload.ID, RequestIdCardBackgroundPayload.CODEC) { payload, player ->
            val versioned = IdCardBackgroundImage.loadVersioned(CobbleMarketConfig.idCardBackground)
            // With no image loaded the version is empty, which never counts as matching the
            // client's known version.
            val version = versioned?.version.orEmpty()
            val bytes = when {
                // When the client already holds this non-empty version, an empty byte array is
                // sent so it can keep its cached image.
                version.isNotEmpty() && version == payload.knownVersion -> ByteArray(0)
                // A loaded image with null bytes also yields an empty array, so the payload never
                // carries null.
                versioned != null -> versioned.bytes ?: ByteArray(0)
                else -> ByteArray(0)
            }
            sendToPlayer(player, IdCardBackgroundPayload(version, bytes))
        }
        IdCardBackgroundImage.ensureDir()
    }
}
