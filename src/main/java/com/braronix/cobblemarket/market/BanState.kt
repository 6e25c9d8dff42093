package com.braronix.cobblemarket.market

import com.braronix.cobblemarket.util.RemainingTime
import java.util.UUID
import net.minecraft.ChatFormatting
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.Tag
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

    private val changes = mutableListOf<BanChangeRow>()

    /** The change log, oldest first. */
    val allChanges: List<BanChangeRow> get() = changes.toList()

    /** Puts [info] in force (in place of any ban of that player) and logs it under [actionKey] by [operator]. */
    fun ban(info: BanInfo, operator: String, actionKey: String, before: BanInfo?) {
        bans[info.playerUuid] = info
        log(info, operator, actionKey, info.expiresAt?.let { it - info.bannedAt }, before)
    }

    /** Lifts the player's ban; null when none is in force. */
    fun unban(uuid: UUID, operator: String, now: Long): BanInfo? {
        val info = getBanInfo(uuid, now) ?: return null
        bans.remove(uuid)
        log(info, operator, "cobblemarket.ban.action.unban", null, info)
        return info
    }

    private fun log(info: BanInfo, operator: String, actionKey: String, durationMs: Long?, before: BanInfo?) {
        changes += BanChangeRow(System.currentTimeMillis(), operator, info.playerName, info.playerUuid, actionKey, durationMs,
            info.reason, before?.bannedBy ?: "", before?.expiresAt?.let { it - before.bannedAt })
        setDirty()
    }

    override fun save(nbt: CompoundTag, registryLookup: HolderLookup.Provider): CompoundTag {
        for (b in bans.values) nbt.put(b.playerUuid.toString(), CompoundTag().apply {
            putString("name", b.playerName); putString("by", b.bannedBy); putLong("at", b.bannedAt)
            b.expiresAt?.let { putLong("expires", it) }; putString("reason", b.reason)
        })
        nbt.put(CHANGES, ListTag().apply {
            for (c in changes) add(CompoundTag().apply {
                putLong("at", c.timestamp); putString("by", c.operator); putString("name", c.targetName); putUUID("uuid", c.targetUuid)
                putString("action", c.actionKey); c.durationMs?.let { putLong("duration", it) }; putString("reason", c.reason)
                putString("banner", c.originalBanner); c.beforeDurationMs?.let { putLong("before", it) }
            })
        })
        return nbt
    }

    companion object {
        private val TYPE = SavedData.Factory({ BanState() }, { nbt, _ ->
            BanState().apply {
                for (key in nbt.allKeys - CHANGES) {
                    val t = nbt.getCompound(key)
                    val uuid = UUID.fromString(key)
                    bans[uuid] = BanInfo(uuid, t.getString("name"), t.getString("by"), t.getLong("at"),
                        if (t.contains("expires")) t.getLong("expires") else null, t.getString("reason"))
                }
                for (tag in nbt.getList(CHANGES, Tag.TAG_COMPOUND.toInt())) {
                    val c = tag as CompoundTag
                    changes += BanChangeRow(c.getLong("at"), c.getString("by"), c.getString("name"), c.getUUID("uuid"), c.getString("action"),
                        if (c.contains("duration")) c.getLong("duration") else null, c.getString("reason"), c.getString("banner"),
                        if (c.contains("before")) c.getLong("before") else null)
                }
            }
        }, null)

        private const val CHANGES = "changes"

        /**
         * A ban's length typed by an admin, as the remaining times show it: `7d`, `12h`, `30m`, `45s` or
         * a mix such as `1d12h`; a bare number is days. Null when the text does not read so (or is blank).
         */
        fun parseDuration(text: String): Long? {
            val t = text.trim().lowercase()
            t.toLongOrNull()?.let { return if (it > 0) it * 86_400_000L else null }
            if (!t.matches(Regex("(\\d+[dhms])+"))) return null
            val unit = mapOf('d' to 86_400_000L, 'h' to 3_600_000L, 'm' to 60_000L, 's' to 1_000L)
            return Regex("(\\d+)([dhms])").findAll(t).sumOf { it.groupValues[1].toLong() * unit.getValue(it.groupValues[2][0]) }.takeIf { it > 0 }
        }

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
