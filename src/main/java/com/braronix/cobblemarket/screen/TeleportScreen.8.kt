package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.client.PlayerSkinCache
import com.braronix.cobblemarket.client.TeleportDataCache
import com.braronix.cobblemarket.client.playFailSound
import com.braronix.cobblemarket.network.EditTeleportTabPayload
import com.braronix.cobblemarket.network.TeleportToApplicationPayload
import com.braronix.cobblemarket.platform.sendToServer
import com.braronix.cobblemarket.util.TextUtil
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import net.minecraft.ChatFormatting
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

class TeleportScreen : Screen(Component.empty()) {

    private var saveButton: NineSliceButton? = null
    private var cancelButton: NineSliceButton? = null
    private var tabEditOpen: Boolean = false
    private var editingTabId: String? = null
    private var tabEditNameText: String = ""
    private var tabEditNameField: EditBox? = null
    private var tabDeleteButton: NineSliceButton? = null
    private var pendingTabDelete: Boolean = false
    private val tabEditDisabledDims: MutableSet<String> = LinkedHashSet()
    private var dimEditListOpen: Boolean = false
    private var dimEditScroll: Int = 0
    private var dimEditButton: NineSliceButton? = null
    private val dimEditListButtons: MutableList<NineSliceButton> = mutableListOf()

    private fun saveTabEdit() {
        if (saving) return // 上一笔保存还没返回时不接受第二次点击
        val tabId = editingTabId ?: return
        val name = (tabEditNameField?.value ?: tabEditNameText).trim()
        // Custom tabs need a name; the "dimensions" page is exempt.
        if (tabId != "dimensions" && name.isEmpty()) {
            playFailSound()
            red("cobblemarket.teleport.need_tab_name")
            return
        }
        saving = true
        saveStartedAt = System.currentTimeMillis()
        saveButton?.active = false
        tabDeleteButton?.active = false
        // Marks the outstanding request as a save; deleteTabEdit sets it to true instead.
        pendingTabDelete = false
        // The disabled-dimension set is sent as a list copy, in insertion order.
        sendToServer(EditTeleportTabPayload(tabId, name, false, tabEditDisabledDims.toList()))
    }

    private fun deleteTabEdit() {
        if (saving) return
        val tabId = editingTabId ?: return
        if (tabId == "dimensions") return // built-in page can't be deleted
        saving = true
        saveStartedAt = System.currentTimeMillis()
        saveButton?.active = false
        tabDeleteButton?.active = false
        pendingTabDelete = true
        // A delete request carries an empty name; only the id and the delete flag matter.
        sendToServer(EditTeleportTabPayload(tabId, "", true))
    }

    private fun closeTabEditDialog() {
        clearWidgets()
        setFocused(null)
        tabEditOpen = false
        editingTabId = null
        tabEditNameField = null
        saveButton = null
        cancelButton = null
        tabDeleteButton = null
        // Clearing saving means a reply still outstanding from this dialog no longer blocks the
        // next save.
        saving = false
        tabEditNameText = ""
        pendingTabDelete = false
        tabEditDisabledDims.clear()
        dimEditListOpen = false
        dimEditScroll = 0
        dimEditButton = null
        dimEditListButtons.clear()
    }

    private var appsOpen: Boolean = false
    private var appsTab: String = "new"
    private val appsTabRects: MutableList<Pair<String, IntArray>> = mutableListOf()
    private var appsScroll: Int = 0
    private var lastAppsRequestAt: Long = 0L
    private val appRowButtons: MutableList<Pair<String, IntArray>> = mutableListOf()

    private fun appsDialogRect(): IntArray {
        // Width is clamped to the screen minus 8 px but never below 260, so a screen 200 px wide
        // still gets a 260 px dialog at x = -30; a 1000 px screen gets 420.
        val w = 420.coerceAtMost(width - 8).coerceAtLeast(260)
        val h = 244.coerceAtMost(height - 8).coerceAtLeast(150)
        return intArrayOf((width - w) / 2, (height - h) / 2, w, h)
    }
    private fun appsBackButtonRect(): IntArray {
        val r = appsDialogRect()
        val w = 50
        val h = 16
        return intArrayOf(r[0] + r[2] - 14 - w, r[1] + 8, w, h)
    }
    private fun appsListRect(): IntArray {
        val r = appsDialogRect()
        val x = r[0] + 14
        val y = r[1] + 46
        val w = r[2] - 28 - 8   // leave 8px column for the scrollbar
        // Must match rowsVisible and the 24 px row height used when rendering rows.
        val h = 7 * 24           // fits 7 rows, no cropping
        return intArrayOf(x, y, w, h)
    }

    private fun openApplicationsDialog() {
        appsOpen = true
        appsScroll = 0
        appsTab = "new"
        lastAppsRequestAt = System.currentTimeMillis()
        TeleportDataCache.requestApplications()
        setFocused(null)
    }
    private fun closeApplicationsDialog() {
        // The review panel sits on top of this dialog, so it is closed first.
        if (reviewOpen) closeReviewDialog()
        appsOpen = false
        appsScroll = 0
        appsTab = "new"
        appRowButtons.clear()
        appsTabRects.clear()
        // The scrollbar instance is shared, so its state is cancelled here rather than left for
        // the next list that uses it.
        ScrollBar.shared.cancel()
        setFocused(null)
    }

    private fun renderApplicationsDialog(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        val layout = appsDialogRect()
        val x = layout[0]; val y = layout[1]; val w = layout[2]; val h = layout[3]
        drawScreenDimMask(context, width, height)
        drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, x, y, w, h, 0, 40)
        context.drawCenteredString(
            font,
            Component.translatable("cobblemarket.teleport.applications_title").withStyle(ChatFormatting.GOLD),
            x + w / 2, y + 10, 0xFFFFFF
        )
        context.fill(x + 14, y + 42, x + w - 14, y + 42 + 1, 0xFF888888.toInt()) // 1px 分隔线

        // Back button (top-right)
        drawBackButton(context, mouseX, mouseY, appsBackButtonRect())
        if (inRect(appsBackButtonRect(), mouseX.toDouble(), mouseY.toDouble())) {
            drawTip(context, Component.translatable("cobblemarket.gui.back"), mouseX, mouseY)
        }

        // "New" / "Editing" page tabs, centered below the title.
        appsTabRects.clear()
        val tabs = listOf(
            "new" to Component.translatable("cobblemarket.teleport.applications_tab_new"),
            "edit" to Component.translatable("cobblemarket.teleport.applications_tab_edit")
        )
        val tabW = 80
        val gap = 4
        // Centres the tab strip: with a 420 px dialog, two 80 px tabs and a 4 px gap span 164 px,
        // so tx starts at x + 128.
        var tx = x + (w - (tabW * tabs.size + gap * (tabs.size - 1))) / 2
        val ty = y + 22
        for ((id, label) in tabs) {
            val rect = intArrayOf(tx, ty, tabW, 16)
            appsTabRects.add(id to rect)
            val hovered = inRect(rect, mouseX.toDouble(), mouseY.toDouble())
            drawNineSlice(context, BUTTON_TEXTURE, rect[0], rect[1], rect[2], rect[3],
                if (id == appsTab) 2 else if (hovered) 1 else 0, 120)
            context.drawCenteredString(font, label, rect[0] + rect[2] / 2, rect[1] + (rect[3] - 8) / 2,
                if (id == appsTab) 0xFFD700 else 0xFFFFFF)
            // 每个页签独立的红点:该分类下有申请则显示,红点在页签按钮右上角。
            if (TeleportDataCache.applications.any { it.kind == id }) {
                val dot = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/icon/red_dot.png")
                context.pose().pushPose()
                context.pose().translate((rect[0] + rect[2] - 6).toDouble(), (rect[1] - 2).toDouble(), 0.0)
                // Scales the 48 px dot texture by 1/6 down to 8 px, placed 6 px in from the tab's
                // right edge and 2 px above it.
                context.pose().scale(0.16666667f, 0.16666667f, 1f)
                context.blit(dot, 0, 0, 0f, 0f, 48, 48, 48, 48)
                context.pose().popPose()
            }
            tx += tabW + gap
        }

        val all = TeleportDataCache.applications.filter { it.kind == appsTab }
        val total = all.size
        val rowsVisible = 7
        // Clamp the scroll every frame because the list can shrink while it is open; 10
        // applications with 7 visible rows allow offsets 0..3, and 7 or fewer pin it to 0.
        appsScroll = appsScroll.coerceIn(0, (total - rowsVisible).coerceAtLeast(0))

        // Body: applicant rows (avatar, name, time and a "Review" button).
        appRowButtons.clear()
        val rx = x + 14
        val rw = w - 28 - 8   // leave 8px column for the scrollbar
        var ry = y + 46
        if (all.isEmpty()) {
            val msg = if (TeleportDataCache.applicationsLoaded)
                Component.translatable(if (appsTab == "edit") "cobblemarket.teleport.applications_empty_edit" else "cobblemarket.teleport.applications_empty")
            else Component.translatable("cobblemarket.teleport.loading")
            context.drawCenteredString(font, msg, x + w / 2, ry + 24, 0xAAAAAA)
            // Returning here also skips the scrollbar and leaves appRowButtons empty.
            return
        }
        for (app in all.drop(appsScroll).take(rowsVisible)) {
            val rowHovered = mouseX >= rx && mouseX < rx + rw && mouseY >= ry && mouseY < ry + 24
            drawNineSlice(context, ROW_BACKGROUND_TEXTURE, rx, ry, rw, 24,
                if (rowHovered) 1 else 0, 120)
            // An unparsable UUID becomes null, which makes drawPlayerAvatar fall back to the
            // default skin.
            drawPlayerAvatar(context, runCatching { UUID.fromString(app.applicantUuid) }.getOrNull(), app.applicantName, rx + 4, ry + 4, 16)
            // Time right-aligned against the button's left edge; the name then truncates to
            // whatever room is left before it.
            val btnRect = intArrayOf(rx + rw - 4 - 48, ry + 4, 48, 16)
            val ts = formatApplyTime(app.createdAt, APPLY_ROW_TIME_FORMAT)
            val tsW = font.width(Component.literal(ts))
            val tsX = btnRect[0] - 6 - tsW
            context.drawString(font, Component.literal(ts), tsX, ry + 8, 0xAAAAAA)
            val textX = rx + 24
            // At least 20 px is kept for the name even if it then overlaps the time.
            val nameMax = (tsX - 6 - textX).coerceAtLeast(20)
            context.drawString(font, Component.literal(TextUtil.truncateString(app.applicantName, nameMax)), textX, ry + 8, 0xFFFFFF)
            appRowButtons.add(app.id to btnRect)
            drawRowButton(context, btnRect, Component.translatable("cobblemarket.teleport.review"), mouseX, mouseY)
            ry += 24
        }

        // Vertical scrollbar on the right side of the list.
        ScrollBar.shared.draw(context, rx + rw + 4, y + 46, 7 * 24, total, rowsVisible, appsScroll)
    }

    // Compact button used by the list rows.
    private fun drawRowButton(context: GuiGraphics, rect: IntArray, label: Component, mouseX: Int, mouseY: Int) {
        val hovered = inRect(rect, mouseX.toDouble(), mouseY.toDouble())
        drawNineSlice(context, BUTTON_TEXTURE, rect[0], rect[1], rect[2], rect[3],
            if (hovered) 1 else 0, 120)
        context.drawCenteredString(font, label, rect[0] + rect[2] / 2, rect[1] + (rect[3] - 8) / 2, 0xFFFFFF)
    }

    private fun drawPlayerAvatar(context: GuiGraphics, uuid: UUID?, name: String, x: Int, y: Int, outSize: Int) {
        val skin = if (uuid != null) PlayerSkinCache.skinFor(uuid, name)
            else ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png")
        context.pose().pushPose()
        context.pose().translate(x.toDouble(), y.toDouble(), 0.0)
        val scale = outSize / 8f
        context.pose().scale(scale, scale, 1f)
        // Copies the 8x8 face area at (8, 8) of the 64x64 skin; with outSize 16 the scale is 2,
        // giving a 16 px avatar.
        context.blit(skin, 0, 0, 8f, 8f, 8, 8, 64, 64)
        context.pose().popPose()
    }

    // Formats a creation timestamp in the system time zone; empty when unset.
    private fun formatApplyTime(ts: Long, format: DateTimeFormatter): String = if (ts <= 0) "" else format.format(Instant.ofEpochMilli(ts).atZone(ZoneId.systemDefault()))
    private companion object {
        // Time shown on each applicant row.
        private val APPLY_ROW_TIME_FORMAT = DateTimeFormatter.ofPattern("MM-dd HH:mm")
    }

    // ==================== Applications → Review panel ====================

    private var reviewOpen: Boolean = false
    private var reviewAppId: String? = null
    private var saving: Boolean = false
    private var saveStartedAt: Long = 0L

    private fun reviewDialogRect(): IntArray {
        // Kept at least 280x224 so the button row and content fit even on small screens.
        val w = 340.coerceAtMost(width - 8).coerceAtLeast(280)
        val h = 248.coerceAtMost(height - 8).coerceAtLeast(224)
        return intArrayOf((width - w) / 2, (height - h) / 2, w, h)
    }

    private fun openReviewDialog(applicationId: String) {
        reviewOpen = true
        reviewAppId = applicationId
        rebuildReviewWidgets()
        setFocused(null)
    }

    private fun rebuildReviewWidgets() {
        // Clearing widgets also removes any tab-edit widgets still on screen.
        clearWidgets()
        val r = reviewDialogRect()
        val x = r[0]; val y = r[1]; val w = r[2]; val h = r[3]
        val btnW = 60
        val gap = 4
        // The application may have disappeared from the cache; then it is treated as non-teleport
        // and only three buttons are built.
        val app = TeleportDataCache.applications.firstOrNull { it.id == reviewAppId }
        val teleportMode = app?.mode == 1
        val btnCount = if (teleportMode) 4 else 3
        // Four buttons span 4*60 + 3*4 = 252 px, three span 192 px, centred across the dialog.
        val totalBtnW = btnW * btnCount + gap * (btnCount - 1)
        var bx = x + (w - totalBtnW) / 2; val by = y + h - 30
        if (teleportMode) {
            addRenderableWidget(NineSliceButton(bx, by, btnW, 20, Component.translatable("cobblemarket.teleport.review_teleport"),
                { teleportToApplication() }, tip = Component.translatable("cobblemarket.teleport.review_teleport_tip")))
            bx += btnW + gap
        }
        addRenderableWidget(NineSliceButton(bx, by, btnW, 20, Component.translatable("cobblemarket.teleport.approve"),
            { reviewCurrentApplication(true) }))
        bx += btnW + gap
        addRenderableWidget(NineSliceButton(bx, by, btnW, 20, Component.translatable("cobblemarket.teleport.reject"),
            { reviewCurrentApplication(false) }))
        bx += btnW + gap
        addRenderableWidget(NineSliceButton(bx, by, btnW, 20, Component.translatable("cobblemarket.teleport.cancel"),
            { closeReviewDialog() }))
    }

    private fun teleportToApplication() {
        val appId = reviewAppId ?: return
        // The request is fired and the screen closes at once without waiting for a reply.
        sendToServer(TeleportToApplicationPayload(appId))
        // Dismiss the open dialogs and the screen.
        closeApplicationsDialog()
        // minecraft is nullable, so the screen is only closed when a client instance is present.
        minecraft?.setScreen(null)
    }

}
