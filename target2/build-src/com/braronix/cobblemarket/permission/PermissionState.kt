package com.braronix.cobblemarket.permission

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.StringTag
import net.minecraft.nbt.Tag
import net.minecraft.server.MinecraftServer
import net.minecraft.world.level.saveddata.SavedData
import java.util.UUID

class PermissionState private constructor() : SavedData() {
    private val grants: MutableMap<UUID, PermissionGrant> = mutableMapOf()

    /**
     * Replace a player's nodes wholesale. Returns the added nodes and the
     * removed nodes as a pair.
     */
    fun setNodes(
        playerUuid: UUID,
        playerName: String,
        nodes: Set<String>,
        by: String,
    ): Pair<Set<String>, Set<String>> {
        // The before set is captured first so the returned diff compares against the stored nodes;
        // e.g. before {a,b}, new {b,c} returns ({c},{a}).
        val before = grants[playerUuid]?.nodes ?: emptySet()
        // An empty set removes the entry, so the map never holds a grant with no nodes.
        if (nodes.isEmpty()) grants.remove(playerUuid)
        else grants[playerUuid] = PermissionGrant(
            playerUuid = playerUuid,
            playerName = playerName,
            nodes = nodes.toSet(),
            grantedBy = by,
            grantedAt = System.currentTimeMillis(),
        )
        // Marked dirty even when the set is unchanged, because the grant is rebuilt with a fresh
        // grantedAt.
        setDirty()
        return (nodes - before) to (before - nodes)
    }

    fun grant(playerUuid: UUID, playerName: String, node: String, by: String): Boolean {
        val existing = grants[playerUuid]?.nodes ?: emptySet()
        if (node in existing) return false
        setNodes(playerUuid, playerName, existing + node, by)
        return true
    }

    fun revoke(playerUuid: UUID, node: String): Boolean {
        val existing = grants[playerUuid]?.nodes ?: return false
        if (node !in existing) return false
        // The stored name and grantedBy are carried over, so a revoke keeps the original granter
        // while grantedAt is reset.
        val playerName = grants[playerUuid]!!.playerName
        val grantedBy = grants[playerUuid]!!.grantedBy
        setNodes(playerUuid, playerName, existing - node, grantedBy)
        return true
    }

    fun getNodes(playerUuid: UUID): Set<String> = grants[playerUuid]?.nodes ?: emptySet()

    fun getAll(): List<PermissionGrant> = grants.values.toList()

    /**
     * Remove a player entry entirely. Returns the previous grant (if any).
     */
    fun removePlayer(playerUuid: UUID): PermissionGrant? {
        val old = grants.remove(playerUuid)
        if (old != null) setDirty()
        return old
    }

    /**
     * Refresh the cached `playerName` for a UUID.
     */
    fun rename(playerUuid: UUID, newName: String) {
        val g = grants[playerUuid] ?: return
        if (g.playerName == newName) return
        grants[playerUuid] = g.copy(playerName = newName)
        setDirty()
    }

    override fun save(nbt: CompoundTag, registryLookup: HolderLookup.Provider): CompoundTag {
        val list = ListTag()
        grants.values.forEach { g ->
            val c = CompoundTag()
            c.putUUID("uuid", g.playerUuid)
            c.putString("name", g.playerName)
            c.putString("grantedBy", g.grantedBy)
            c.putLong("grantedAt", g.grantedAt)
            val ns = ListTag()
            g.nodes.forEach { ns.add(StringTag.valueOf(it)) }
            c.put("nodes", ns)
            list.add(c)
        }
        nbt.put("grants", list)
        return nbt
    }

    companion object {
        private val TYPE: SavedData.Factory<PermissionState> = SavedData.Factory(
            { PermissionState() },
            { nbt: CompoundTag, _ ->
                val state = PermissionState()
                // Entries that are not compounds are skipped by the typed getList, so a malformed
                // grants list yields an empty state rather than failing the load.
                val list = nbt.getList("grants", Tag.TAG_COMPOUND.toInt())
                list.forEach { el ->
                    try {
                        val c = el as CompoundTag
                        val ns = c.getList("nodes", Tag.TAG_STRING.toInt())
                        val nodes = (0 until ns.size).map { ns.getString(it) }.toSet()
                        // Drop nodes that are no longer known permissions
                        val valid = nodes.intersect(MarketPermissions.ALL.toSet())
                        if (valid.isEmpty()) return@forEach
                        val g = PermissionGrant(
                            playerUuid = c.getUUID("uuid"),
                            playerName = c.getString("name"),
                            nodes = valid,
                            grantedBy = c.getString("grantedBy"),
                            grantedAt = c.getLong("grantedAt"),
                        )
                        state.grants[g.playerUuid] = g
                    } catch (e: Exception) {
                        CobbleMarket.LOGGER.warn("Skipping corrupted permission entry: {}", e.message)
                    }
                }
                state
            },
            null,
        )

        /**
         * Stored in the overworld's data storage so every dimension shares one permission table.
         */
        fun get(server: MinecraftServer): PermissionState =
            server.overworld().dataStorage.computeIfAbsent(TYPE, "cobblemarket_permissions")
    }
}
