package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.market.MarketState
import com.braronix.cobblemarket.platform.registerC2S
import com.braronix.cobblemarket.platform.registerS2CType
import com.braronix.cobblemarket.platform.sendToPlayer

object PlayerFaceNetwork {
    /**
     * Empty faces and faces over 4096 bytes are dropped without a reply. An unknown player is
     * answered with an empty array rather than silence.
     */
    fun register() { registerC2S(ReportPlayerFacePayload.ID,ReportPlayerFacePayload.CODEC){p,player->if(p.face.isNotEmpty()&&p.face.size<=4096) MarketState.get(player.server).setPlayerFace(player.uuid,p.face)}; registerC2S(RequestPlayerFacePayload.ID,RequestPlayerFacePayload.CODEC){p,player->sendToPlayer(player,PlayerFacePayload(p.uuid,MarketState.get(player.server).playerFace(p.uuid)?: ByteArray(0)))}; registerS2CType(PlayerFacePayload.ID,PlayerFacePayload.CODEC) }
}
