package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.overview.PlayerOverviewService
import com.braronix.cobblemarket.permission.MarketPermissions
import com.braronix.cobblemarket.platform.registerC2S
import com.braronix.cobblemarket.platform.registerS2CType
import com.braronix.cobblemarket.platform.sendToPlayer

object PlayerOverviewNetwork {
    /**
     * Senders without the overview permission get no reply, and the rows are built only for
     * permitted requests.
     */
    fun register(){registerS2CType(PlayerOverviewPayload.ID,PlayerOverviewPayload.CODEC);registerC2S(RequestPlayerOverviewPayload.ID,RequestPlayerOverviewPayload.CODEC){_,p->if(MarketPermissions.has(p,"cobblemarket.admin.overview"))sendToPlayer(p,PlayerOverviewPayload(PlayerOverviewService.buildRows(p.server)))}}
}
