/*
 * Persists the teleport tabs, their entries and player-submitted teleport applications as world
 * saved data held by the overworld. Callers get the instance through get, which loads or creates
 * it and then runs ensureDefaults so the dimensions tab exists. Tab and entry mutators swap in
 * whole TeleportTab copies, bump revision and mark the data dirty, while application mutators only
 * mark it dirty. save writes everything to NBT, and readFrom rebuilds it with limits of 8 tabs, 32
 * entries per tab and 64 applications, truncating strings, dropping duplicates and skipping
 * corrupted items one at a time.
 */
package com.braronix.cobblemarket.teleport

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.StringTag
import net.minecraft.nbt.Tag
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.MinecraftServer
import net.minecraft.world.level.saveddata.SavedData

/**
 * 传送标签与传送申请的世界数据。默认的「维度」标签内置三个维度传送点
 * （minecraft:overworld / the_nether / the_end），只在未播种时补齐一次（见 [seeded]）。
 */
class TeleportState private constructor() : SavedData() {

    /**
     * Ordered list of tabs; order is kept through save and load. Entries are never edited in
     * place: each change stores a copy of the tab with a new entries list.
     */
    private val tabs: MutableList<TeleportTab> = mutableListOf()
    /**
     * Applications are kept here until removeApplication deletes them. Their count is limited to
     * 64 by both addApplication and readFrom.
     */
    private val applications: MutableList<TeleportApplication> = mutableListOf()

    /** Bumped on every tab or entry change. */
    var revision: Int = 0
        /**
         * Application changes and ensureDefaults leave this counter alone, so it only tracks the
         * tab and entry edits made by the mutators below.
         */
        private set

    /**
     * 「播种」标记：首次调用 [ensureDefaults] 时补齐默认维度标签后置为 true，
     * 并持久化到 NBT。之后不再补回缺失的默认传送点。
     */
    private var seeded: Boolean = false

    /**
     * Returns a snapshot copy, so callers can iterate it while the state keeps changing.
     */
    fun allTabs(): List<TeleportTab> = tabs.toList()

    /**
     * Searches tabs in list order and returns the first match. Entry ids only have to be unique
     * within a tab, so a duplicate id in a later tab is never reached here.
     */
    fun findEntry(entryId: String): TeleportEntry? {
        for (tab in tabs) {
            val entry = tab.entries.firstOrNull { it.id == entryId }
            if (entry != null) return entry
        }
        return null
    }

    /** Replaces the first entry matching [entryId] with [transform] applied,
     *  wherever it lives. Returns true when an entry was actually found and updated. */
    fun updateEntry(entryId: String, transform: (TeleportEntry) -> TeleportEntry): Boolean {
        // Like findEntry, only the first matching entry in tab order is changed. The transformed
        // entry stays at the same index.
        for ((tabIndex, tab) in tabs.withIndex()) {
            val idx = tab.entries.indexOfFirst { it.id == entryId }
            if (idx >= 0) {
                val updated = transform(tab.entries[idx])
                val newEntries = tab.entries.toMutableList()
                newEntries[idx] = updated
                // A new entries list and a tab copy are stored rather than changing the existing
                // objects, so snapshots from allTabs stay unchanged.
                tabs[tabIndex] = tab.copy(entries = newEntries)
                revision++
                setDirty()
                return true
            }
        }
        return false
    }

    /** Appends [entry] to the tab [tabId] unless the tab is full or already has an entry with the same id. */
    fun addEntry(tabId: String, entry: TeleportEntry): Boolean {
        // An unknown tabId gives idx -1 and falls through to return false.
        val idx = tabs.indexOfFirst { it.id == tabId }
        // A tab holds at most 32 entries, the same limit readFrom applies. With 32 entries already
        // present, the add is refused.
        if (idx >= 0 && tabs[idx].entries.size < 32) {
            // Duplicates are checked only within the target tab. Other tabs may hold the same id.
            if (tabs[idx].entries.any { it.id == entry.id }) return false
            tabs[idx] = tabs[idx].copy(entries = tabs[idx].entries + entry)
            revision++
            setDirty()
            return true
        }
        return false
    }

    /**
     * Removes only the first match in tab order and keeps the order of the remaining entries.
     */
    fun removeEntry(entryId: String): Boolean {
        for ((tabIndex, tab) in tabs.withIndex()) {
            val idx = tab.entries.indexOfFirst { it.id == entryId }
            if (idx >= 0) {
                val newEntries = tab.entries.toMutableList()
                newEntries.removeAt(idx)
                tabs[tabIndex] = tab.copy(entries = newEntries)
                revision++
                setDirty()
                return true
            }
        }
        return false
    }

    /**
     * Returns false when the tab limit is reached or the id is already taken. A new tab is
     * appended after the existing ones.
     */
    fun addTab(id: String, name: String): Boolean {
        // The limit of 8 matches the cap readFrom uses when loading.
        if (tabs.size >= 8) return false
        if (tabs.any { it.id == id }) return false
        tabs.add(TeleportTab(id, name))
        revision++
        setDirty()
        return true
    }

    /**
     * Only the name changes; the id, entries and disabled dimensions are carried over by copy.
     */
    fun renameTab(tabId: String, name: String): Boolean {
        val idx = tabs.indexOfFirst { it.id == tabId }
        if (idx < 0) return false
        tabs[idx] = tabs[idx].copy(name = name)
        revision++
        setDirty()
        return true
    }

    /**
     * Replaces the whole list rather than merging with the old one. No ResourceLocation check
     * happens here; readFrom only applies that check on the next load.
     */
    fun setTabDisabledDimensions(tabId: String, dimensions: List<String>): Boolean {
        val idx = tabs.indexOfFirst { it.id == tabId }
        if (idx < 0) return false
        // Extra dimensions are silently dropped: a list of 40 keeps its first 32.
        tabs[idx] = tabs[idx].copy(disabledDimensions = dimensions.take(32))
        revision++
        setDirty()
        return true
    }

    /** 删除一个分类，连同它名下的传送点。 */
    fun removeTab(tabId: String): Boolean {
        val idx = tabs.indexOfFirst { it.id == tabId }
        if (idx < 0) return false
        tabs.removeAt(idx)
        revision++
        setDirty()
        return true
    }

    // ---- Applications ----

    fun allApplications(): List<TeleportApplication> = applications.toList()

    /**
     * Any stored application from this UUID counts, whatever its kind, so a player who already has
     * one can be detected before adding another.
     */
    fun hasPendingApplication(applicantUuid: String): Boolean =
        applications.any { it.applicantUuid == applicantUuid }

    /** 按ID查找一条申请。 */
    fun findApplication(applicationId: String): TeleportApplication? =
        applications.firstOrNull { it.id == applicationId }

    /**
     * Refused at 64 stored applications or on a duplicate id. Unlike the tab mutators, this leaves
     * revision unchanged.
     */
    fun addApplication(application: TeleportApplication): Boolean {
        // The limit of 64 matches the cap used in readFrom.
        if (applications.size >= 64) return false
        if (applications.any { it.id == application.id }) return false
        applications.add(application)
        setDirty()
        return true
    }

    /**
     * removeAll drops every application with this id, and the data is marked dirty only when
     * something was actually removed.
     */
    fun removeApplication(applicationId: String): Boolean {
        val removed = applications.removeAll { it.id == applicationId }
        if (removed) setDirty()
        return removed
    }

    /**
     * Called by get on every lookup. The first run seeds the dimensions tab, and later runs only
     * recreate that tab, empty, if it is gone. Default entries a user deleted after seeding are
     * therefore not restored.
     */
    fun ensureDefaults() {
        // Looked up before the seeded check because both branches need to know whether the tab
        // exists.
        val defaultTab = tabs.firstOrNull { it.id == DIMENSIONS_TAB_ID }
        if (!seeded) {
            // 尚未播种：创建维度标签。
            if (defaultTab == null) {
                // Adds a fresh tab with the three default dimension entries, appended after any
                // tabs loaded from NBT.
                tabs.add(defaultDimensionsTab())
            } else {
                // 维度标签已存在但缺少默认传送点：补上缺的，不动已有的。
                val existing = defaultTab.entries.map { it.id }.toSet()
                // Matching is by entry id only. An entry with id "nether" counts as present even
                // if it points at a different dimension.
                val missing = defaultEntries().filter { it.id !in existing }
                if (missing.isNotEmpty()) {
                    val idx = tabs.indexOfFirst { it.id == DIMENSIONS_TAB_ID }
                    if (idx >= 0) {
                        tabs[idx] = defaultTab.copy(entries = defaultTab.entries + missing)
                    }
                }
            }
            // Set on either path, so the merge above runs at most once per world until a save
            // stores seeded as false.
            seeded = true
            return
        }

        // The recreated tab is empty: once seeded, removing the dimensions tab brings it back with
        // no entries.
        if (defaultTab == null) {
            // 已播种但维度标签缺失：补一个空的维度标签。
            tabs.add(TeleportTab(id = DIMENSIONS_TAB_ID, entries = emptyList()))
        }
    }

    /**
     * Writes seeded, then every tab with its entries, then every application. Keys match those
     * readFrom reads.
     */
    override fun save(nbt: CompoundTag, registryLookup: HolderLookup.Provider): CompoundTag {
        nbt.putBoolean("seeded", seeded)

        val tabList = ListTag()
        for (tab in tabs) {
            tabList.add(CompoundTag().apply {
                putString("id", tab.id)
                putString("name", tab.name)
                // Omitted when empty. On load, a missing list reads as empty, so an empty list
                // round-trips unchanged.
                if (tab.disabledDimensions.isNotEmpty()) {
                    val dims = ListTag()
                    for (dimension in tab.disabledDimensions) {
                        dims.add(StringTag.valueOf(dimension))
                    }
                    put("disabledDimensions", dims)
                }
                val entryList = ListTag()
                for (entry in tab.entries) {
                    entryList.add(CompoundTag().apply {
                        putString("id", entry.id)
                        putString("tabId", entry.tabId)
                        putString("name", entry.name)
                        putString("iconFile", entry.iconFile)
                        putInt("mode", entry.mode)
                        putString("dimension", entry.dimension)
                        putDouble("x", entry.x)
                        putDouble("y", entry.y)
                        putDouble("z", entry.z)
                        putFloat("yaw", entry.yaw)
                        putFloat("pitch", entry.pitch)
                        putString("command", entry.command)
                        putInt("cooldownSeconds", entry.cooldownSeconds)
                        // An empty owner is not written and reads back as an empty string.
                        if (entry.ownerUuid.isNotEmpty()) putString("ownerUuid", entry.ownerUuid)
                    })
                }
                put("entries", entryList)
            })
        }
        nbt.put("tabs", tabList)

        val appList = ListTag()
        for (app in applications) {
            appList.add(CompoundTag().apply {
                putString("id", app.id)
                putString("applicantUuid", app.applicantUuid)
                putString("applicantName", app.applicantName)
                putString("tabId", app.tabId)
                putString("name", app.name)
                putString("iconFile", app.iconFile)
                putInt("mode", app.mode)
                putString("dimension", app.dimension)
                putDouble("x", app.x)
                putDouble("y", app.y)
                putDouble("z", app.z)
                putFloat("yaw", app.yaw)
                putFloat("pitch", app.pitch)
                putString("command", app.command)
                putLong("createdAt", app.createdAt)
                // 默认的 "new" 不写入；读取时缺省即为 "new"。
                if (app.kind != "new") putString("kind", app.kind)
                if (app.targetEntryId.isNotEmpty()) putString("targetEntryId", app.targetEntryId)
            })
        }
        nbt.put("applications", appList)
        return nbt
    }

    /**
     * Starts from the fresh, empty lists of a new instance. Each tab, entry, dimension and
     * application is read in its own try block, so one corrupted item is logged and skipped
     * without losing the rest.
     */
    private fun readFrom(nbt: CompoundTag) {
        seeded = nbt.getBoolean("seeded")

        // The list is read as compounds only, so items of another tag type are not read back as
        // tabs.
        val tabList = nbt.getList("tabs", Tag.TAG_COMPOUND.toInt())
        // The cap applies to list positions, not to valid tabs. With 10 stored tabs only indices 0
        // to 7 are examined, even if some of them are then skipped.
        val tabCount = minOf(tabList.size, 8)
        for (t in 0 until tabCount) {
            try {
                val tabTag = tabList.getCompound(t)
                // Ids are cut to 64 characters before the blank and duplicate checks. Two long ids
                // that share their first 64 characters therefore collapse, and the later one is
                // dropped.
                val id = tabTag.getString("id").take(64)
                if (id.isBlank()) continue
                // The first tab with a given id wins and later ones are skipped whole, entries
                // included.
                if (tabs.any { it.id == id }) continue
                val entries = mutableListOf<TeleportEntry>()
                // Entries get the same treatment as tabs: at most 32 positions, truncated ids, and
                // blank or repeated ids skipped.
                val entryList = tabTag.getList("entries", Tag.TAG_COMPOUND.toInt())
                val entryCount = minOf(entryList.size, 32)
                for (e in 0 until entryCount) {
                    try {
                        val entryTag = entryList.getCompound(e)
                        val entryId = entryTag.getString("id").take(64)
                        if (entryId.isBlank() || entries.any { it.id == entryId }) continue
                        // The entry's tabId is taken from the parent tab, not from the stored
                        // value. Out-of-range fields are reset: mode 5 becomes 0, a NaN coordinate
                        // becomes 0.0, and a cooldown of 5000 becomes 3600 while -5 becomes 0.
                        entries.add(TeleportEntry(
                            id = entryId,
                            tabId = id,
                            name = entryTag.getString("name").take(64),
                            iconFile = entryTag.getString("iconFile").take(60),
                            mode = entryTag.getInt("mode").takeIf { it in 0..2 } ?: 0,
                            dimension = entryTag.getString("dimension").take(128),
                            x = entryTag.getDouble("x").takeIf { it.isFinite() } ?: 0.0,
                            y = entryTag.getDouble("y").takeIf { it.isFinite() } ?: 0.0,
                            z = entryTag.getDouble("z").takeIf { it.isFinite() } ?: 0.0,
                            yaw = entryTag.getFloat("yaw").takeIf { it.isFinite() } ?: 0f,
                            pitch = entryTag.getFloat("pitch").takeIf { it.isFinite() } ?: 0f,
                            command = entryTag.getString("command").take(256),
                            cooldownSeconds = entryTag.getInt("cooldownSeconds").coerceIn(0, 3600),
                            ownerUuid = entryTag.getString("ownerUuid").take(64),
                        ))
                    } catch (ex: Exception) {
                        CobbleMarket.LOGGER.warn("Skipping corrupted teleport entry: {}", ex.message)
                    }
                }
                val disabledDimensions = mutableListOf<String>()
                // Dimensions are deduplicated, limited to 32, and kept only if they parse as a
                // ResourceLocation.
                val disabledList = tabTag.getList("disabledDimensions", Tag.TAG_STRING.toInt())
                val disabledCount = minOf(disabledList.size, 32)
                for (d in 0 until disabledCount) {
                    try {
                        val dimension = disabledList.getString(d).take(128)
                        if (dimension.isNotEmpty() && dimension !in disabledDimensions &&
                            ResourceLocation.tryParse(dimension) != null
                        ) {
                            disabledDimensions.add(dimension)
                        }
                    } catch (ex: Exception) {
                        CobbleMarket.LOGGER.warn("Skipping corrupted teleport tab dimension: {}", ex.message)
                    }
                }
                // The tab is added only after its entries and dimensions have been read, so an
                // exception in the name read drops the whole tab.
                tabs.add(TeleportTab(id, tabTag.getString("name").take(64), entries, disabledDimensions))
            } catch (ex: Exception) {
                CobbleMarket.LOGGER.warn("Skipping corrupted teleport tab: {}", ex.message)
            }
        }

        // Applications are read in stored order, at most 64 positions, with the first of any
        // repeated id kept.
        val appList = nbt.getList("applications", Tag.TAG_COMPOUND.toInt())
        val appCount = minOf(appList.size, 64)
        for (a in 0 until appCount) {
            try {
                val appTag = appList.getCompound(a)
                val id = appTag.getString("id").take(64)
                val applicantUuid = appTag.getString("applicantUuid")
                // Both the id and the applicant UUID are required. The UUID is not truncated,
                // unlike the other strings.
                if (id.isBlank() || applicantUuid.isBlank()) continue
                if (applications.any { it.id == id }) continue
                // Mode accepts only 1 or 2 and otherwise falls back to 0, unlike entries, which
                // also accept 0. createdAt is taken as stored.
                applications.add(TeleportApplication(
                    id = id,
                    applicantUuid = applicantUuid,
                    applicantName = appTag.getString("applicantName").take(32),
                    tabId = appTag.getString("tabId").take(64),
                    name = appTag.getString("name").take(64),
                    iconFile = appTag.getString("iconFile").take(60),
                    mode = appTag.getInt("mode").takeIf { it in 1..2 } ?: 0,
                    dimension = appTag.getString("dimension").take(128),
                    x = appTag.getDouble("x").takeIf { it.isFinite() } ?: 0.0,
                    y = appTag.getDouble("y").takeIf { it.isFinite() } ?: 0.0,
                    z = appTag.getDouble("z").takeIf { it.isFinite() } ?: 0.0,
                    yaw = appTag.getFloat("yaw").takeIf { it.isFinite() } ?: 0f,
                    pitch = appTag.getFloat("pitch").takeIf { it.isFinite() } ?: 0f,
                    command = appTag.getString("command").take(256),
                    createdAt = appTag.getLong("createdAt"),
                    // kind 不是 "edit" 时按新增申请 "new" 处理；没有 targetEntryId 时为空字符串。
                    kind = appTag.getString("kind").takeIf { it == "edit" }
                        ?: "new",
                    targetEntryId = appTag.getString("targetEntryId").take(64),
                ))
            } catch (ex: Exception) {
                CobbleMarket.LOGGER.warn("Skipping corrupted teleport application: {}", ex.message)
            }
        }
    }

    companion object {
        /**
         * The first lambda builds an empty state when nothing is saved, and the second loads saved
         * NBT through readFrom. The null argument means no data fixer is applied to the loaded
         * tag.
         */
        private val TYPE = SavedData.Factory({ TeleportState() }, { tag, _ ->
            TeleportState().apply { readFrom(tag) }
        }, null)

        /** 维度标签的默认传送点，按ID补齐。 */
        private fun defaultEntries(): List<TeleportEntry> {
            // The order here sets the order in which the defaults appear in a newly seeded tab.
            return listOf(
                defaultEntry("overworld", "minecraft:overworld"),
                defaultEntry("nether", "minecraft:the_nether"),
                defaultEntry("end", "minecraft:the_end"),
            )
        }

        /**
         * Only the id, tab and dimension are set, so every other field comes from TeleportEntry's
         * defaults.
         */
        private fun defaultEntry(id: String, dimension: String) = TeleportEntry(
            id = id,
            tabId = DIMENSIONS_TAB_ID,
            dimension = dimension,
        )

        /**
         * Used only when seeding finds no dimensions tab. The name comes from TeleportTab's
         * default.
         */
        private fun defaultDimensionsTab() = TeleportTab(
            id = DIMENSIONS_TAB_ID,
            entries = defaultEntries(),
        )

        /**
         * Entry point for all callers. It returns the same stored instance for a server, after
         * running the default-tab check.
         */
        fun get(server: MinecraftServer): TeleportState {
            // Stored in the overworld's data storage under one fixed key, so all dimensions share
            // one state.
            val data = server.overworld().dataStorage
                .computeIfAbsent(TYPE, "cobblemarket_teleport")
            // Runs on every call, including right after loading, so a seeded world that lost its
            // dimensions tab gets it back on the next lookup.
            data.ensureDefaults()
            return data
        }
    }
}
