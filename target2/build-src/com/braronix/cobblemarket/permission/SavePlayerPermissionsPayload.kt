package com.braronix.cobblemarket.permission

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import java.util.UUID

data class SavePlayerPermissionsPayload(
    val playerUuid: UUID,
    val playerName: String,
    val nodes: List<String>
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<SavePlayerPermissionsPayload> = ID
    companion object {
        val ID = CustomPacketPayload.Type<SavePlayerPermissionsPayload>(CobbleMarket.id("save_player_permissions"))
        val CODEC: StreamCodec<FriendlyByteBuf, SavePlayerPermissionsPayload> = StreamCodec.ofMember(
            { p, b ->
                b.writeUUID(p.playerUuid); b.writeUtf(p.playerName)
                // The count must precede the strings and match nodes.size, since the reader builds
                // exactly that many entries.
                b.writeInt(p.nodes.size)
                p.nodes.forEach { b.writeUtf(it) }
            },
            { b ->
                val uuid = b.readUUID(); val name = b.readUtf()
                val count = b.readInt()
                // A negative or huge count from the wire is rejected before List(count) allocates
                // or reads past the buffer; 0 to 512 nodes are accepted.
                require(count in 0..512) { "permission node count out of range: $count" }
                SavePlayerPermissionsPayload(uuid, name, List(count) { b.readUtf() })
            }
        )
    }
}
