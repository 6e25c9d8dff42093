package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.overview.PlayerOverviewService
import com.braronix.cobblemarket.platform.registerC2S
import com.braronix.cobblemarket.platform.registerS2CType
import com.braronix.cobblemarket.platform.sendToPlayer

object IdCardDataNetwork {

    fun register() {
        registerS2CType(IdCardDataPayload.ID, IdCardDataPayload.CODEC)

        // Each request answers only the sending player, with a row built from that player's own
        // UUID.
        registerC2S(RequestIdCardDataPayload.ID, RequestIdCardDataPayload.CODEC) { _, player ->
            val row = PlayerOverviewService.buildRow(player.server, player.uuid, false)
            player.sendToPlayer(IdCardDataPayload(row))
        }
    }
}
