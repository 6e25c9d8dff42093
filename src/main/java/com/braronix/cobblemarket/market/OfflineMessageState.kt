/*
 * Queues chat components for players who are offline and hands them over when they join, keeping
 * the queue in world saved data. notify sends straight to an online player; otherwise it appends
 * to that uuid's list, marks the state dirty and asks for a save. deliver removes the player's
 * whole list in one step, sends each message in queued order, then marks dirty and asks for a save
 * again. On disk each uuid key holds a list of byte-array tags, one per message, encoded with the
 * component stream codec.
 */
package com.braronix.cobblemarket.market

import com.braronix.cobblemarket.util.PersistHelper
import java.util.UUID
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.ByteArrayTag
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.Tag
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.ComponentSerialization
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.level.saveddata.SavedData

/** Messages for players who were offline when they were sent; each is delivered once, on join. */
class OfflineMessageState : SavedData() {
    /**
     * Keyed by player uuid. A key appears only when notify adds a message and goes away as a whole
     * in deliver, so a present key never maps to an empty list.
     */
    private val queued = HashMap<UUID, MutableList<Component>>()

    override fun save(nbt: CompoundTag, registryLookup: HolderLookup.Provider): CompoundTag {
        for ((uuid, messages) in queued) {
            val list = ListTag()
            for (m in messages) {
                val buf = FriendlyByteBuf()
                // The codec writes the component into a fresh buffer. The bytes written are then
                // kept as one byte-array tag per message.
                ComponentSerialization.TRUSTED_CONTEXT_FREE_STREAM_CODEC.encode(buf, m)
                list.add(ByteArrayTag(buf.toByteArrayRemaining()))
            }
            nbt.put(uuid.toString(), list)
        }
        return nbt
    }

    companion object {
        private val TYPE = SavedData.Factory({ OfflineMessageState() }, { nbt, _ ->
            OfflineMessageState().apply {
                for (key in nbt.allKeys) {
                    // Every top-level key of this tag is parsed as a uuid, so a key of any other
                    // form would throw while loading. Entries are read as byte-array tags,
                    // matching what save writes, and decoded with the same codec.
                    queued[UUID.fromString(key)] = nbt.getList(key, Tag.TAG_BYTE_ARRAY.toInt()).mapTo(mutableListOf()) {
                        ComponentSerialization.TRUSTED_CONTEXT_FREE_STREAM_CODEC.decode(FriendlyByteBuf.wrap((it as ByteArrayTag).asByteArray))
                    }
                }
            }
        }, null)

        fun get(server: MinecraftServer): OfflineMessageState =
            server.overworld().dataStorage.computeIfAbsent(TYPE, "cobblemarket_offline_messages")

        /** An online player is told now; an offline one when they next join. */
        fun notify(server: MinecraftServer, uuid: UUID, message: Component) {
            val online = server.playerList.getPlayer(uuid)
            // Returning here keeps an online player's message out of the queue and skips the save
            // request.
            if (online != null) return online.sendSystemMessage(message)
            val state = get(server)
            state.queued.getOrPut(uuid) { mutableListOf() }.add(message)
            state.setDirty()
            PersistHelper.requestSave(server)
        }

        /** Hands a joining player what was queued for them. */
        fun deliver(player: ServerPlayer) {
            val state = get(player.server)
            // A player with nothing queued returns here, without marking dirty or requesting a
            // save.
            val messages = state.queued.remove(player.uuid) ?: return
            messages.forEach(player::sendSystemMessage)
            state.setDirty()
            PersistHelper.requestSave(player.server)
        }
    }
}
