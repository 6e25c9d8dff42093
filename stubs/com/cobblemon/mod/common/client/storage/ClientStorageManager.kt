// Stand-in for Cobblemon's ClientStorageManager: the client's party and the party slot selected on the HUD.
package com.cobblemon.mod.common.client.storage

class ClientStorageManager {
    val party = ClientParty()
    var selectedSlot: Int = 0
}
