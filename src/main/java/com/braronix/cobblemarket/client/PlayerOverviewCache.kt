package com.braronix.cobblemarket.client

import com.braronix.cobblemarket.network.RequestPlayerOverviewPayload
import com.braronix.cobblemarket.overview.PlayerOverviewRow
import com.braronix.cobblemarket.platform.sendToServer

/**
 * Client-side holder for the player overview rows received from the server.
 */
object PlayerOverviewCache {

  /** Latest received overview rows. Empty until the first payload arrives. */
  var rows: List<PlayerOverviewRow> = emptyList()
    private set

  /** Ask the server for the player overview with the payload's default arguments. */
  fun request() {
    // The request is fire-and-forget; rows change only when accept is called with the server's
    // reply.
    sendToServer(RequestPlayerOverviewPayload())
  }

  /** Replace the cached rows with the server payload. */
  fun accept(rows: List<PlayerOverviewRow>) {
    // The whole list is replaced, not merged, so rows missing from the new payload disappear.
    this.rows = rows
  }
}
