package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import java.util.UUID
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * The 4096-byte read cap matches the size check on upload. An empty face means none is stored for
 * that UUID.
 */
class PlayerFacePayload(val uuid: UUID=UUID(0,0), val face: ByteArray=ByteArray(0)):CustomPacketPayload{ override fun type()=ID; companion object{ val ID=CustomPacketPayload.Type<PlayerFacePayload>(CobbleMarket.id("player_face")); val CODEC=StreamCodec.ofMember<FriendlyByteBuf,PlayerFacePayload>({p,b->b.writeUUID(p.uuid); b.writeByteArray(p.face)},{b->PlayerFacePayload(b.readUUID(),b.readByteArray(4096))}) } }
