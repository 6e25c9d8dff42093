package com.braronix.cobblemarket.market

import com.braronix.cobblemarket.util.RemainingTime
import java.util.UUID
import net.minecraft.ChatFormatting
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.level.saveddata.SavedData

/** Players banned from the market: a ban without an end lasts until it is lifted. */
class BanState : SavedData() {
    private val bans = LinkedHashMap<UUID, BanInfo>()

    /** The ban in force at [now], if any; an ended ban counts as none. */
    fun getBanInfo(uuid: UUID, now: Long): BanInfo? = bans[uuid]?.takeIf { it.expiresAt == null || it.expiresAt > now }

    fun getAllBans(now: Long): Collection<BanInfo> = bans.values.filter { it.expiresAt == null || it.expiresAt > now }

    override fun save(nbt: CompoundTag, registryLookup: HolderLookup.Provider): CompoundTag {
        for (b in bans.values) nbt.put(b.playerUuid.toString(), CompoundTag().apply {
            putString("name", b.playerName); putString("by", b.bannedBy); putLong("at", b.bannedAt)
            b.expiresAt?.let { putLong("expires", it) }; putString("reason", b.reason)
        })
        return nbt
    }

    companion object {
        private val TYPE = SavedData.Factory({ BanState() }, { nbt, _ ->
            BanState().apply {
                for (key in nbt.allKeys) {
                    val t = nbt.getCompound(key)
                    val uuid = UUID.fromString(key)
                    bans[uuid] = BanInfo(uuid, t.getString("name"), t.getString("by"), t.getLong("at"),
                        if (t.contains("expires")) t.getLong("expires") else null, t.getString("reason"))
                }
            }
        }, null)

        fun get(server: MinecraftServer): BanState = server.overworld().dataStorage.computeIfAbsent(TYPE, "cobblemarket_bans")

        /** Why and for how long the market is closed to a banned player. */
        fun noticeText(expiresAt: Long?, reason: String, now: Long): Component {
            val duration = if (expiresAt == null) Component.translatable("cobblemarket.ban.permanent")
            else Component.translatable("cobblemarket.ban.remaining", remainingText(expiresAt - now))
            val text = Component.translatable("cobblemarket.ban.title").append(" ").append(duration)
            if (reason.isNotBlank()) text.append(" · ").append(reasonText(reason))
            return text.withStyle(ChatFormatting.RED)
        }

        /** A banned player who opens the market is told of the ban. */
        fun notifyOnMarketOpen(server: MinecraftServer, player: ServerPlayer) {
            val now = System.currentTimeMillis()
            val ban = get(server).getBanInfo(player.uuid, now) ?: return
            player.sendSystemMessage(noticeText(ban.expiresAt, ban.reason, now))
        }

        /** A player by name: online first, else anyone the server has seen. */
        fun resolvePlayer(server: MinecraftServer, name: String): Pair<UUID, String>? {
            val trimmed = name.trim()
            if (trimmed.isEmpty()) return null
            server.playerList.getPlayerByName(trimmed)?.let { return it.uuid to it.gameProfile.name }
            return server.profileCache?.get(trimmed)?.orElse(null)?.let { it.id to it.name }
        }

        /** A stored text: one of the mod's translation keys is translated, anything else shown as written. */
        fun reasonText(s: String): Component =
            if (s.startsWith("cobblemarket.")) Component.translatable(s) else Component.literal(s)

        fun remainingText(ms: Long): Component = RemainingTime.text(ms, "cobblemarket.ban.permanent", 0L, false, true)
    }
}
