/*
 * Server-side teleport handling for admin-managed tabs and entries, player applications for new or
 * edited entries, and the teleports themselves. Every admin mutator follows the same path: a
 * permission check, then TeleportState for the server, then trimming and bounds checks on the
 * payload, then an optional icon write through ConfigImage, then the state change, and last
 * PersistHelper.requestSave. Each failure returns a red translatable message in a SaveOutcome. An
 * icon file is written only after every other check passes, and it is deleted again if the state
 * rejects the change, so a failed save leaves no new file behind. The only state held in this
 * object is the in-memory cooldown map lastUse, which is stamped by usePosition and pruned when
 * entries or tabs are removed.
 */
package com.braronix.cobblemarket.teleport

import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.config.CobbleMarketConfig
import com.braronix.cobblemarket.market.OfflineMessageState
import com.braronix.cobblemarket.network.AddTeleportEntryPayload
import com.braronix.cobblemarket.network.ApplyTeleportPayload
import com.braronix.cobblemarket.network.EditTeleportTabPayload
import com.braronix.cobblemarket.network.SaveTeleportEntryPayload
import com.braronix.cobblemarket.permission.MarketPermissions
import com.braronix.cobblemarket.util.ConfigImage
import com.braronix.cobblemarket.util.PersistHelper
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import net.minecraft.ChatFormatting
import net.minecraft.core.registries.Registries
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceKey
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer

/**
 * 服务端传送：管理传送标签页、条目与玩家申请，执行传送并维护基础冷却。
 */
object TeleportService {
    // 按 (玩家 UUID, 条目 id) 记录上次成功传送的时间，用于冷却。
    private val lastUse = ConcurrentHashMap<Pair<UUID, String>, Long>()

    // 清空全部冷却记录。
    fun reset() {
        // Clears every stored timestamp, so every player can use every entry again right away.
        lastUse.clear()
    }

    /** 传送到条目固定点位。[entryId] 必须是已设置为坐标模式的条目。 */
    fun usePosition(player: ServerPlayer, entryId: String) {
        // Checks run in order: the entry exists and is in COORDS mode, the tab allows the player's
        // current dimension, the cooldown has passed, the world resolves and the position is
        // valid. Any failure stops before the teleport and before the cooldown is stamped.
        val state = TeleportState.get(player.server)
        val entry = state.findEntry(entryId)
        if (entry == null || entry.mode != TeleportModes.COORDS) {
            player.red(Component.translatable("cobblemarket.teleport.not_set")); return
        }
        // 条目所属标签页在玩家当前维度被禁用时拒绝传送。
        val ownerTab = state.allTabs().firstOrNull { it.id == entry.tabId }
        if (ownerTab != null && ownerTab.disabledDimensions.contains(
                player.level().dimension().location().toString()
            )
        ) {
            player.red(Component.translatable("cobblemarket.teleport.tab_disabled_here"))
            return
        }
        val cooldown = entry.cooldownSeconds
        if (cooldown > 0) {
            val last = lastUse[player.uuid to entry.id]
            if (last != null) {
                // The remaining time is in milliseconds and is rounded up to whole seconds. For
                // example, with cooldown 30, last 1,000,000 and now 1,010,500, left is 19,500 and
                // the message shows (19,500 + 999) / 1000 = 20 seconds.
                val left = last + cooldown * 1000L - System.currentTimeMillis()
                if (left > 0) {
                    player.red(
                        Component.translatable(
                            "cobblemarket.teleport.cooldown_wait",
                            ((left + 999) / 1000).toInt().coerceAtLeast(1)
                        )
                    )
                    return
                }
            }
        }

        // Returns null for an empty, overlong or unparseable dimension id, or for a level the
        // server does not have.
        val world = resolveWorld(player, entry.dimension)
        if (world == null) {
            player.red(Component.translatable("cobblemarket.teleport.dimension_missing"))
            return
        }
        if (!validPosition(world, entry.x, entry.y, entry.z)) {
            player.red(Component.translatable("cobblemarket.teleport.invalid_destination"))
            return
        }
        // A riding player is dismounted before teleporting. Any exception is logged with only its
        // message and reported to the player, and the cooldown stays unstamped.
        try {
            if (player.isPassenger) player.stopRiding()
            if (player.isChangingDimension) player.hasChangedDimension()
            player.teleportTo(world, entry.x, entry.y, entry.z, entry.yaw, entry.pitch)
        } catch (e: Exception) {
            CobbleMarket.LOGGER.warn(
                "Teleport failed for {} (entry {}): {}",
                player.gameProfile.name,
                entry.id,
                e.message
            )
            player.red(Component.translatable("cobblemarket.teleport.teleport_failed"))
            return
        }
        // The timestamp is written only after a successful teleport, so failed attempts never
        // start a cooldown.
        lastUse[player.uuid to entry.id] = System.currentTimeMillis()
        player.displayClientMessage(
            Component.translatable("cobblemarket.teleport.teleported", displayName(entry))
                .withStyle(ChatFormatting.GREEN),
            false
        )
    }

    /** 新增一个传送标签页。 */
    fun addTab(player: ServerPlayer, rawName: String): SaveOutcome {
        // Tab creation needs the same admin permission as every other editing method here.
        if (!MarketPermissions.has(player, "cobblemarket.admin.teleport")) {
            return failure("cobblemarket.teleport.no_permission")
        }
        // Trimming happens first, then control characters are removed, so "  Spawn\t" becomes
        // "Spawn". The empty and length checks apply to the sanitized result.
        val name = rawName.trim().filterNot { it.isISOControl() }
        if (name.isEmpty()) return failure("cobblemarket.teleport.need_tab_name")
        if (name.length > MAX_TAB_NAME) return failure("cobblemarket.teleport.name_too_long")
        val state = TeleportState.get(player.server)
        // The new tab id is a random UUID string, and it is returned to the caller in
        // SaveOutcome.entryId.
        val tabId = UUID.randomUUID().toString()
        // If state.addTab returns false, the player is told with the tabs_full key and nothing is
        // saved.
        if (!state.addTab(tabId, name)) return failure("cobblemarket.teleport.tabs_full")
        PersistHelper.requestSave(player.server)
        return SaveOutcome(
            true,
            Component.translatable("cobblemarket.teleport.tab_added").withStyle(ChatFormatting.GREEN),
            tabId
        )
    }

    /** 编辑标签页（改名 + 维度禁用）或删除标签页。 */
    fun editTab(player: ServerPlayer, payload: EditTeleportTabPayload): SaveOutcome {
        if (!MarketPermissions.has(player, "cobblemarket.admin.teleport")) {
            return failure("cobblemarket.teleport.no_permission")
        }
        val state = TeleportState.get(player.server)
        // A tabId that matches no tab is reported with the invalid_destination key, the same key
        // used for unknown entries.
        val tab = state.allTabs().firstOrNull { it.id == payload.tabId }
            ?: return failure("cobblemarket.teleport.invalid_destination")

        if (payload.delete) {
            // 内置的 dimensions 标签页不可删除。
            if (tab.id == DIMENSIONS_TAB_ID) return failure("cobblemarket.teleport.tab_cannot_delete")
            // Entry ids are collected into a HashSet from the tab snapshot so that the cooldown
            // pruning below can test membership quickly. Cooldown records for those entries are
            // dropped for every player.
            val doomedIds = tab.entries.mapTo(HashSet()) { it.id }
            state.removeTab(tab.id)
            lastUse.keys.removeAll { it.second in doomedIds }
            // 移除该标签页下的待审申请，清理其图标并通知申请人。
            state.allApplications().filter { it.tabId == tab.id }.forEach { app ->
                state.removeApplication(app.id)
                if (app.iconFile.isNotBlank()) ConfigImage.delete("teleport_icons", app.iconFile)
                notifyApplicantTabDeleted(player.server, app, displayTabName(tab))
            }
            PersistHelper.requestSave(player.server)
            return SaveOutcome(
                true,
                Component.translatable("cobblemarket.teleport.tab_deleted", displayTabName(tab))
                    .withStyle(ChatFormatting.GREEN)
            )
        }

        // In the edit branch, length is checked before emptiness. An empty name is allowed only
        // for the dimensions tab, which then displays through its translation key.
        val name = payload.name.trim().filterNot { it.isISOControl() }
        if (name.length > MAX_TAB_NAME) return failure("cobblemarket.teleport.name_too_long")
        // dimensions 标签页允许空名（回退到 i18n 名）。
        if (tab.id != DIMENSIONS_TAB_ID && name.isEmpty()) return failure("cobblemarket.teleport.need_tab_name")
        state.renameTab(tab.id, name)
        // Entries are trimmed, and blanks, ids over 128 characters and unparseable ids are
        // dropped, then duplicates are removed and at most 32 are kept. For example, ["
        // minecraft:the_nether ", "minecraft:the_nether", "", "bad id!"] becomes
        // ["minecraft:the_nether"].
        val disabled = payload.disabledDimensions.asSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() && it.length <= 128 && ResourceLocation.tryParse(it) != null }
            .distinct()
            .take(32)
            .toList()
        state.setTabDisabledDimensions(tab.id, disabled)
        PersistHelper.requestSave(player.server)
        return SaveOutcome(
            true,
            Component.translatable("cobblemarket.teleport.tab_saved", displayTabName(tab.copy(name = name)))
                .withStyle(ChatFormatting.GREEN)
        )
    }

    /** 标签页展示名：名称为空时用 i18n 名，否则用自定义名。 */
    private fun displayTabName(tab: TeleportTab): Component = if (tab.name.isNotBlank()) {
        // A whitespace-only name counts as blank, so it also falls back to the key
        // cobblemarket.teleport.tab.<id>.
        Component.literal(tab.name)
    } else {
        Component.translatable("cobblemarket.teleport.tab.${tab.id}")
    }

    /** 通知申请人：其申请所在的标签页已被删除。 */
    private fun notifyApplicantTabDeleted(
        server: MinecraftServer,
        application: TeleportApplication,
        tabName: Component
    ) {
        // The applicant id is stored as a string. If it does not parse as a UUID, no notification
        // is sent and no error is raised.
        val uuid = runCatching { UUID.fromString(application.applicantUuid) }.getOrNull() ?: return
        OfflineMessageState.notify(
            server,
            uuid,
            Component.translatable(
                "cobblemarket.teleport.apply_tab_deleted",
                tabName,
                Component.literal(application.name)
            ).withStyle(ChatFormatting.RED)
        )
    }

    /** 新增传送条目（需管理权限）。[payload.tabId] 为条目所属标签页。 */
    fun addEntry(player: ServerPlayer, payload: AddTeleportEntryPayload): SaveOutcome {
        // Validation order is permission, tab, name, mode, icon name, command, then the COORDS
        // destination. The icon bytes are written only once all of these pass.
        if (!MarketPermissions.has(player, "cobblemarket.admin.teleport")) {
            return failure("cobblemarket.teleport.no_permission")
        }
        val state = TeleportState.get(player.server)
        if (state.allTabs().none { it.id == payload.tabId }) {
            return failure("cobblemarket.teleport.invalid_destination")
        }
        val name = payload.name.trim().filterNot { it.isISOControl() }
        if (name.isEmpty()) return failure("cobblemarket.teleport.need_name")
        if (name.length > MAX_NAME) return failure("cobblemarket.teleport.name_too_long")
        if (payload.mode != TeleportModes.COORDS && payload.mode != TeleportModes.COMMAND) {
            return failure("cobblemarket.teleport.invalid_destination")
        }

        val iconFile = payload.iconFile.trim()
        // Icon names must be at most 60 characters, contain no slash or backslash, and not start
        // with a dot. The check runs even when bytes are uploaded, although the uploaded file then
        // gets its own name.
        if (iconFile.length > 60 || iconFile.contains('/') || iconFile.contains('\\') || iconFile.startsWith(".")) {
            return failure("cobblemarket.teleport.invalid_icon")
        }
        val uploadedIcon = payload.iconBytes.isNotEmpty()

        // Only one leading slash is removed, and the command is trimmed again after that. For
        // example, "  /tp @s 0 64 0 " becomes "tp @s 0 64 0". The 256 limit applies after this
        // cleanup, and a command is kept even in COORDS mode.
        var command = payload.command.trim()
        if (command.startsWith("/")) command = command.substring(1).trim()
        command = command.filterNot { it.isISOControl() }
        if (command.length > 256) return failure("cobblemarket.teleport.command_too_long")
        if (payload.mode == TeleportModes.COMMAND && command.isEmpty()) {
            return failure("cobblemarket.teleport.need_command")
        }
        // Out-of-range cooldowns are clamped, not rejected: -5 becomes 0 and 7200 becomes 3600.
        val cooldown = payload.cooldownSeconds.coerceIn(0, 3600)

        // In COMMAND mode these zero defaults are what gets stored for the destination.
        var dimension = ""
        var x = 0.0
        var y = 0.0
        var z = 0.0
        var yaw = 0f
        var pitch = 0f
        if (payload.mode == TeleportModes.COORDS) {
            val requestedDimension = payload.dimension.trim()
            if (requestedDimension.isEmpty() || requestedDimension.length > 128) {
                return failure("cobblemarket.teleport.invalid_destination")
            }
            // The dimension must resolve on this server at save time, so an id for a level the
            // server does not have is refused.
            val world = resolveWorld(player, requestedDimension)
                ?: return failure("cobblemarket.teleport.dimension_missing")
            if (!validPosition(world, payload.x, payload.y, payload.z) ||
                !payload.yaw.isFinite() || !payload.pitch.isFinite()
            ) {
                return failure("cobblemarket.teleport.invalid_destination")
            }
            dimension = requestedDimension
            x = payload.x
            y = payload.y
            z = payload.z
            // Yaw is wrapped into [-180, 180) by normalizeYaw, and pitch is clamped to [-90, 90].
            // Both have already been checked to be finite.
            yaw = normalizeYaw(payload.yaw)
            pitch = payload.pitch.coerceIn(-90f, 90f)
        }

        val entryId = UUID.randomUUID().toString()
        var savedIcon = iconFile
        if (uploadedIcon) {
            // The size limit is checked only here, after all other validation, and before anything
            // is written.
            if (payload.iconBytes.size > 524288) {
                return failure("cobblemarket.teleport.icon_too_large")
            }
            // The file is named after the new entry id, so each uploaded entry icon gets its own
            // file.
            savedIcon = "custom_$entryId.png"
            if (!ConfigImage.save("teleport_icons", savedIcon, payload.iconBytes)) {
                return failure("cobblemarket.teleport.icon_failed")
            }
        }
        val entry = TeleportEntry(
            id = entryId,
            tabId = payload.tabId,
            name = name,
            iconFile = savedIcon,
            mode = payload.mode,
            dimension = dimension,
            x = x,
            y = y,
            z = z,
            yaw = yaw,
            pitch = pitch,
            command = command,
            cooldownSeconds = cooldown
        )
        // If the state refuses the entry (reported with the tab_full key), the icon just written
        // is deleted so no orphan file is left.
        if (!state.addEntry(payload.tabId, entry)) {
            if (uploadedIcon) ConfigImage.delete("teleport_icons", savedIcon)
            return failure("cobblemarket.teleport.tab_full")
        }
        PersistHelper.requestSave(player.server)
        return SaveOutcome(
            true,
            Component.translatable("cobblemarket.teleport.added").withStyle(ChatFormatting.GREEN),
            entryId
        )
    }

    /** 删除传送条目（需管理权限）。[entryId] 为要删的条目。 */
    fun removeEntry(player: ServerPlayer, entryId: String): Boolean {
        // Unlike the SaveOutcome methods, this one messages the player directly and returns only a
        // Boolean.
        if (!MarketPermissions.has(player, "cobblemarket.admin.teleport")) {
            player.red(Component.translatable("cobblemarket.teleport.no_permission")); return false
        }
        val state = TeleportState.get(player.server)
        if (!state.removeEntry(entryId)) {
            player.red(Component.translatable("cobblemarket.teleport.invalid_destination")); return false
        }
        // Cooldown records for the removed entry are dropped for every player.
        lastUse.keys.removeAll { it.second == entryId }
        PersistHelper.requestSave(player.server)
        return true
    }

    /** 保存传送条目修改。默认条目保留原名，其余条目可改名。 */
    fun saveEntry(player: ServerPlayer, payload: SaveTeleportEntryPayload): SaveOutcome {
        // Unlike addEntry, the starting values come from the existing entry. In COMMAND mode the
        // old dimension, coordinates and rotation are kept rather than zeroed.
        if (!MarketPermissions.has(player, "cobblemarket.admin.teleport")) {
            return failure("cobblemarket.teleport.no_permission")
        }
        val state = TeleportState.get(player.server)
        val old = state.findEntry(payload.entryId)
            ?: return failure("cobblemarket.teleport.invalid_destination")
        if (payload.mode != TeleportModes.COORDS && payload.mode != TeleportModes.COMMAND) {
            return failure("cobblemarket.teleport.invalid_destination")
        }

        // 默认条目不可改名。
        val name = if (old.id !in DEFAULT_ENTRY_IDS) {
            val candidate = payload.name.trim().filterNot { it.isISOControl() }
            if (candidate.isEmpty()) return failure("cobblemarket.teleport.need_name")
            if (candidate.length > MAX_NAME) return failure("cobblemarket.teleport.name_too_long")
            candidate
        } else old.name

        val iconFile = payload.iconFile.trim()
        if (iconFile.length > 60 || iconFile.contains('/') || iconFile.contains('\\') || iconFile.startsWith(".")) {
            return failure("cobblemarket.teleport.invalid_icon")
        }
        val uploadedIcon = payload.iconBytes.isNotEmpty()
        var command = payload.command.trim()
        if (command.startsWith("/")) command = command.substring(1).trim()
        command = command.filterNot { it.isISOControl() }
        if (command.length > 256) return failure("cobblemarket.teleport.command_too_long")
        if (payload.mode == TeleportModes.COMMAND && command.isEmpty()) {
            return failure("cobblemarket.teleport.need_command")
        }
        val cooldown = payload.cooldownSeconds.coerceIn(0, 3600)

        var dimension = old.dimension
        var x = old.x; var y = old.y; var z = old.z
        var yaw = old.yaw; var pitch = old.pitch
        if (payload.mode == TeleportModes.COORDS) {
            val requestedDimension = payload.dimension.trim()
            if (requestedDimension.isEmpty() || requestedDimension.length > 128) {
                return failure("cobblemarket.teleport.invalid_destination")
            }
            val world = resolveWorld(player, requestedDimension)
                ?: return failure("cobblemarket.teleport.dimension_missing")
            if (!validPosition(world, payload.x, payload.y, payload.z) ||
                !payload.yaw.isFinite() || !payload.pitch.isFinite()
            ) {
                return failure("cobblemarket.teleport.invalid_destination")
            }
            dimension = requestedDimension
            x = payload.x; y = payload.y; z = payload.z
            yaw = normalizeYaw(payload.yaw); pitch = payload.pitch.coerceIn(-90f, 90f)
        }
        var savedIcon = iconFile
        if (uploadedIcon) {
            if (payload.iconBytes.size > 524288) {
                return failure("cobblemarket.teleport.icon_too_large")
            }
            // Each upload gets a fresh random name rather than the entry id, so the new file never
            // overwrites the old one. That is what lets the old icon be deleted afterwards.
            savedIcon = "custom_${UUID.randomUUID()}.png"
            if (!ConfigImage.save("teleport_icons", savedIcon, payload.iconBytes)) {
                return failure("cobblemarket.teleport.icon_failed")
            }
        }
        val updated = state.updateEntry(payload.entryId) {
            it.copy(
                name = name,
                iconFile = savedIcon,
                mode = payload.mode,
                dimension = dimension,
                x = x,
                y = y,
                z = z,
                yaw = yaw,
                pitch = pitch,
                command = command,
                cooldownSeconds = cooldown
            )
        }
        // If updateEntry reports false, the freshly written icon is deleted and the save fails.
        if (!updated) {
            if (uploadedIcon) ConfigImage.delete("teleport_icons", savedIcon)
            return failure("cobblemarket.teleport.invalid_destination")
        }
        // After a new upload replaces it, the entry's earlier uploaded icon (custom_ or apply_
        // prefix) is deleted. Preset icons stay on disk.
        val oldIcon = old.iconFile
        // The old icon is deleted only when this save uploaded a new one and the old name has a
        // custom_ or apply_ prefix. Choosing a preset name without uploading leaves the old file
        // in place.
        if (uploadedIcon && oldIcon != savedIcon &&
            (oldIcon.startsWith("custom_") || oldIcon.startsWith("apply_"))
        ) {
            ConfigImage.delete("teleport_icons", oldIcon)
        }
        PersistHelper.requestSave(player.server)
        return SaveOutcome(
            true,
            Component.translatable("cobblemarket.teleport.saved").withStyle(ChatFormatting.GREEN),
            payload.entryId
        )
    }

    /** 玩家提交传送点申请：新建传送点，或修改自己拥有的传送点（按 kind）。每人同时只能有一条待审申请。 */
    fun applyForTeleport(player: ServerPlayer, payload: ApplyTeleportPayload): SaveOutcome {
        // No permission is checked here, so any player may apply. The pending check on the
        // applicant UUID comes first, before any validation.
        val state = TeleportState.get(player.server)
        val applicantUuid = player.uuid.toString()
        if (state.hasPendingApplication(applicantUuid)) {
            return failure("cobblemarket.teleport.apply_pending")
        }
        // Any kind other than "edit" is treated as a request for a new entry.
        val isEdit = payload.kind == "edit"
        var targetEntry: TeleportEntry? = null

        if (isEdit) {
            val target = state.findEntry(payload.targetEntryId)
                ?: return failure("cobblemarket.teleport.invalid_destination")
            // 只能修改自己拥有的传送点。
            if (target.ownerUuid.isEmpty() || target.ownerUuid != applicantUuid) {
                return failure("cobblemarket.teleport.not_owner")
            }
            targetEntry = target
        } else if (state.allTabs().none { it.id == payload.tabId }) {
            return failure("cobblemarket.teleport.invalid_destination")
        }
        if (payload.mode != TeleportModes.COORDS && payload.mode != TeleportModes.COMMAND) {
            return failure("cobblemarket.teleport.invalid_destination")
        }

        val name = payload.name.trim().filterNot { it.isISOControl() }
        if (name.isEmpty()) return failure("cobblemarket.teleport.need_name")
        if (name.length > MAX_NAME) return failure("cobblemarket.teleport.name_too_long")
        var command = payload.command.trim()
        if (command.startsWith("/")) command = command.substring(1).trim()
        command = command.filterNot { it.isISOControl() }
        if (command.length > 256) return failure("cobblemarket.teleport.command_too_long")
        if (payload.mode == TeleportModes.COMMAND && command.isEmpty()) {
            return failure("cobblemarket.teleport.need_command")
        }

        // The same destination checks as addEntry apply. An application carries no cooldown field.
        var dimension = ""; var x = 0.0; var y = 0.0; var z = 0.0; var yaw = 0f; var pitch = 0f
        if (payload.mode == TeleportModes.COORDS) {
            val requestedDimension = payload.dimension.trim()
            if (requestedDimension.isEmpty() || requestedDimension.length > 128) {
                return failure("cobblemarket.teleport.invalid_destination")
            }
            val world = resolveWorld(player, requestedDimension)
                ?: return failure("cobblemarket.teleport.dimension_missing")
            if (!validPosition(world, payload.x, payload.y, payload.z) ||
                !payload.yaw.isFinite() || !payload.pitch.isFinite()
            ) {
                return failure("cobblemarket.teleport.invalid_destination")
            }
            dimension = requestedDimension
            x = payload.x; y = payload.y; z = payload.z
            yaw = normalizeYaw(payload.yaw); pitch = payload.pitch.coerceIn(-90f, 90f)
        }

        // The id is generated before the icon is written so that the file name apply_<id>.png
        // matches the application. Applications use only uploaded bytes, never a preset icon name,
        // so iconFile stays empty when no bytes are sent.
        val applicationId = UUID.randomUUID().toString()
        // 申请图标存为 apply_<applicationId>.png，申请被退回时删除。
        var iconFile = ""
        if (payload.iconBytes.isNotEmpty()) {
            if (payload.iconBytes.size > 524288) {
                return failure("cobblemarket.teleport.icon_too_large")
            }
            iconFile = "apply_${applicationId}.png"
            if (!ConfigImage.save("teleport_icons", iconFile, payload.iconBytes)) {
                return failure("cobblemarket.teleport.icon_failed")
            }
        }

        val application = TeleportApplication(
            id = applicationId,
            applicantUuid = applicantUuid,
            applicantName = player.gameProfile.name.take(32),
            tabId = targetEntry?.tabId ?: payload.tabId,
            name = name,
            iconFile = iconFile,
            mode = payload.mode,
            dimension = dimension,
            x = x, y = y, z = z, yaw = yaw, pitch = pitch,
            command = command,
            createdAt = System.currentTimeMillis(),
            kind = if (isEdit) "edit" else "new",
            targetEntryId = targetEntry?.id ?: ""
        )
        // If the state refuses the application (reported with the apply_full key), the uploaded
        // icon is removed again.
        if (!state.addApplication(application)) {
            if (iconFile.isNotEmpty()) ConfigImage.delete("teleport_icons", iconFile)
            return failure("cobblemarket.teleport.apply_full")
        }
        PersistHelper.requestSave(player.server)
        return SaveOutcome(
            true,
            Component.translatable("cobblemarket.teleport.apply_sent").withStyle(ChatFormatting.GREEN)
        )
    }

    /** 向有管理权限的玩家提示待审批申请数量。传送功能关闭或无权限时不提示。 */
    fun notifyPendingApplications(player: ServerPlayer) {
        // Both the feature flag and the permission must pass before anything is counted.
        if (!CobbleMarketConfig.teleportEnabled) return
        if (!MarketPermissions.has(player, "cobblemarket.admin.teleport")) return
        val apps = TeleportState.get(player.server).allApplications()
        // 分别提示两类：新传送点 / 修改申请。
        val pendingNew = apps.count { it.kind == "new" }
        val pendingEdit = apps.count { it.kind == "edit" }
        if (pendingNew > 0) player.displayClientMessage(
            Component.translatable("cobblemarket.teleport.pending_new", pendingNew)
                .withStyle(ChatFormatting.GOLD),
            false
        )
        if (pendingEdit > 0) player.displayClientMessage(
            Component.translatable("cobblemarket.teleport.pending_edit", pendingEdit)
                .withStyle(ChatFormatting.GOLD),
            false
        )
    }

    /** 管理员审批申请。[approve] 通过则按 [TeleportApplication.kind] 新增或修改条目；退回则清图标。先写盘，再通知申请人。 */
    fun reviewApplication(
        player: ServerPlayer,
        applicationId: String,
        approve: Boolean
    ): SaveOutcome {
        // Rejection skips all destination checks and always removes the application. Approval
        // re-checks the stored data against the server as it is now.
        if (!MarketPermissions.has(player, "cobblemarket.admin.teleport")) {
            return failure("cobblemarket.teleport.no_permission")
        }
        val state = TeleportState.get(player.server)
        val application = state.findApplication(applicationId)
            ?: return failure("cobblemarket.teleport.invalid_destination")
        val applicantName = Component.literal(application.name)

        // 审批通过时校验申请目标仍然有效，避免批准一个已失效的申请。
        if (approve) {
            // Every failure in the approval branch returns before removeApplication, so the
            // application stays pending and can be reviewed again.
            if (application.name.isBlank() || (
                    application.mode != TeleportModes.COORDS &&
                        application.mode != TeleportModes.COMMAND
                    )
            ) {
                return failure("cobblemarket.teleport.invalid_destination")
            }
            var approvedDimension = ""; var approvedX = 0.0; var approvedY = 0.0; var approvedZ = 0.0
            // A COORDS application must still resolve to a world and a valid position. In COMMAND
            // mode the approved coordinates stay at zero. Yaw and pitch are copied unchanged,
            // since they were normalized on submission.
            if (application.mode == TeleportModes.COORDS) {
                val world = resolveWorld(player, application.dimension)
                    ?: return failure("cobblemarket.teleport.dimension_missing")
                if (!validPosition(world, application.x, application.y, application.z)) {
                    return failure("cobblemarket.teleport.invalid_destination")
                }
                approvedDimension = application.dimension
                approvedX = application.x; approvedY = application.y; approvedZ = application.z
            } else if (application.command.isEmpty()) {
                return failure("cobblemarket.teleport.need_command")
            }
            // copy overrides only the listed fields, so the target keeps its id, tabId,
            // cooldownSeconds and ownerUuid.
            if (application.kind == "edit") {
                // 修改申请：把申请内容应用到目标传送点，保留其 id、标签页、冷却与归属。
                val target = state.findEntry(application.targetEntryId)
                    ?: return failure("cobblemarket.teleport.invalid_destination")
                val oldIcon = target.iconFile
                // Only an earlier apply_ icon is deleted here, and custom_ or preset icons stay on
                // disk. For example, if the target has "apply_a.png" and the application has no
                // icon, that file is deleted and the entry's icon becomes empty.
                if (oldIcon.isNotBlank() && oldIcon != application.iconFile && oldIcon.startsWith("apply_")) {
                    ConfigImage.delete("teleport_icons", oldIcon)
                }
                state.updateEntry(target.id) {
                    it.copy(
                        name = application.name, iconFile = application.iconFile,
                        mode = application.mode, dimension = approvedDimension,
                        x = approvedX, y = approvedY, z = approvedZ,
                        yaw = application.yaw, pitch = application.pitch,
                        command = application.command
                    )
                }
            } else {
                // 新建申请：新增一个传送条目，归属申请人。
                val entry = TeleportEntry(
                    id = UUID.randomUUID().toString(),
                    tabId = application.tabId,
                    name = application.name,
                    iconFile = application.iconFile,
                    mode = application.mode,
                    dimension = approvedDimension,
                    x = approvedX,
                    y = approvedY,
                    z = approvedZ,
                    yaw = application.yaw,
                    pitch = application.pitch,
                    command = application.command,
                    cooldownSeconds = 0,
                    ownerUuid = application.applicantUuid
                )
                // On tab_full, the method returns before the application is removed, so it and its
                // icon stay pending.
                if (!state.addEntry(application.tabId, entry)) return failure("cobblemarket.teleport.tab_full")
            }
        }

        // 无论通过与否：删除申请记录；退回时删除图标。
        if (!approve && application.iconFile.isNotBlank()) {
            ConfigImage.delete("teleport_icons", application.iconFile)
        }
        // The record is removed and a save is requested before the applicant is notified.
        state.removeApplication(applicationId)
        PersistHelper.requestSave(player.server)
        notifyApplicant(player.server, application, approve)
        return SaveOutcome(
            true,
            Component.translatable(
                if (approve) "cobblemarket.teleport.review_approved" else "cobblemarket.teleport.review_rejected",
                applicantName
            ).withStyle(ChatFormatting.GREEN)
        )
    }

    /** 审批前把管理员传送到申请的坐标点（仅坐标模式可用），不计冷却。 */
    fun teleportToApplication(player: ServerPlayer, applicationId: String) {
        // This teleport neither checks nor stamps cooldowns, and it ignores the tab's disabled
        // dimensions. It still requires the admin permission.
        if (!MarketPermissions.has(player, "cobblemarket.admin.teleport")) {
            player.red(Component.translatable("cobblemarket.teleport.no_permission")); return
        }
        val state = TeleportState.get(player.server)
        val application = state.findApplication(applicationId)
        if (application == null) {
            player.red(Component.translatable("cobblemarket.teleport.invalid_destination")); return
        }
        if (application.mode != TeleportModes.COORDS) {
            player.red(Component.translatable("cobblemarket.teleport.review_tp_not_coords")); return
        }
        // The world and position are re-checked because the stored destination may no longer
        // resolve on this server.
        val world = resolveWorld(player, application.dimension)
        if (world == null) {
            player.red(Component.translatable("cobblemarket.teleport.dimension_missing")); return
        }
        if (!validPosition(world, application.x, application.y, application.z)) {
            player.red(Component.translatable("cobblemarket.teleport.invalid_destination")); return
        }
        try {
            // The dismount and error handling match usePosition. A failure is logged with the
            // application id instead of an entry id.
            if (player.isPassenger) player.stopRiding()
            if (player.isChangingDimension) player.hasChangedDimension()
            player.teleportTo(world, application.x, application.y, application.z, application.yaw, application.pitch)
        } catch (e: Exception) {
            CobbleMarket.LOGGER.warn(
                "Teleport to application failed for {} (app {}): {}",
                player.gameProfile.name, applicationId, e.message
            )
            player.red(Component.translatable("cobblemarket.teleport.teleport_failed")); return
        }
        player.displayClientMessage(
            Component.translatable("cobblemarket.teleport.review_tp_ok", Component.literal(application.name))
                .withStyle(ChatFormatting.GREEN),
            false
        )
    }

    /** 把审批结果通知申请人。 */
    private fun notifyApplicant(
        server: MinecraftServer,
        application: TeleportApplication,
        approved: Boolean
    ) {
        // As with notifyApplicantTabDeleted, an applicant id that does not parse as a UUID is
        // skipped without notice.
        val uuid = runCatching { UUID.fromString(application.applicantUuid) }.getOrNull() ?: return
        // Approval uses a green message and rejection a red one. The text carries only the
        // application's name.
        val key = if (approved) "cobblemarket.teleport.apply_approved" else "cobblemarket.teleport.apply_rejected"
        OfflineMessageState.notify(
            server, uuid,
            Component.translatable(key, Component.literal(application.name))
                .withStyle(if (approved) ChatFormatting.GREEN else ChatFormatting.RED)
        )
    }

    /** 显示名：名称为空时用 i18n 名，否则用条目名。 */
    fun displayName(entry: TeleportEntry): Component = if (entry.name.isNotBlank()) {
        // A blank name falls back to the key cobblemarket.teleport.entry.<id>. This method is
        // public, and usePosition uses it for the success message.
        Component.literal(entry.name)
    } else {
        Component.translatable("cobblemarket.teleport.entry.${entry.id}")
    }

    private fun resolveWorld(player: ServerPlayer, dimension: String): ServerLevel? {
        // Ids over 128 characters are rejected before parsing. This matches the limit applied to
        // payload dimensions above.
        if (dimension.isEmpty() || dimension.length > 128) return null
        // tryParse returns null for ids with characters that resource locations do not allow, such
        // as "Bad Name". A parsed id the server has no level for also yields null.
        val id = ResourceLocation.tryParse(dimension) ?: return null
        return player.server.getLevel(ResourceKey.create(Registries.DIMENSION, id))
    }

    private fun validPosition(world: ServerLevel, x: Double, y: Double, z: Double): Boolean {
        // Coordinates must be finite, x and z must be within ±30,000,000, and y must satisfy min ≤
        // y < max. For example, with build heights -64 and 320, y = -64 passes and y = 320 fails.
        return x.isFinite() && y.isFinite() && z.isFinite() &&
            abs(x) <= 30_000_000.0 && abs(z) <= 30_000_000.0 &&
            y >= world.minBuildHeight && y < world.maxBuildHeight
    }

    private fun normalizeYaw(yaw: Float): Float {
        if (!yaw.isFinite()) return 0f
        // Adding 540 keeps the operand positive before the second %, giving a result in [-180,
        // 180). For example, 190 gives -170, -190 gives 170, and 180 gives -180.
        return ((yaw % 360f + 540f) % 360f) - 180f
    }

    /**
     * Both limits count characters after trimming and removing control characters. MAX_NAME covers
     * entries and applications, and MAX_TAB_NAME covers tabs.
     */
    private const val MAX_NAME = 64
    private const val MAX_TAB_NAME = 64

    /**
     * Failures never carry an entry id, so entryId stays empty.
     */
    private fun failure(key: String): SaveOutcome =
        SaveOutcome(false, Component.translatable(key).withStyle(ChatFormatting.RED))

    /**
     * entryId holds the new tab id from addTab and the entry id from addEntry and saveEntry. It is
     * empty for every other outcome.
     */
    data class SaveOutcome(
        val success: Boolean,
        val message: Component,
        val entryId: String = ""
    )

    private fun ServerPlayer.red(text: Component) {
        // The style is applied to a copy rather than to the component that was passed in.
        displayClientMessage(text.copy().withStyle(ChatFormatting.RED), false)
    }
}
