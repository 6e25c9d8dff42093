/*
 * Shows either the ban list or its change log in one list whose rows are typed Any. The tab
 * decides which request is sent, and each reply handler drops a reply meant for the other tab, so
 * a late answer after a switch never fills the wrong list. drawRow tells the two row kinds apart
 * by type, and only ban rows get buttons. The add and edit dialogs share name, duration and
 * reason: openBanDialog fills them before opening, and each field writes its text back on every
 * change.
 */
package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.market.BanInfo
import com.braronix.cobblemarket.market.BanState
import com.braronix.cobblemarket.network.AdminBanPayload
import com.braronix.cobblemarket.network.AdminUnbanPayload
import com.braronix.cobblemarket.network.BanChangesPayload
import com.braronix.cobblemarket.network.BanListPayload
import com.braronix.cobblemarket.network.RequestBanChangesPayload
import com.braronix.cobblemarket.network.RequestBanListPayload
import com.braronix.cobblemarket.platform.sendToServer
import com.braronix.cobblemarket.util.TextUtil
import java.text.SimpleDateFormat
import java.util.Date
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Renderable
import net.minecraft.network.chat.Component

/**
 * The market bans (node admin.ban): the banned players with who banned them, for how long and why; a player is
 * banned, or a ban changed, through a dialog (name, duration such as `7d` or blank for good, reason) and unbanned
 * from their row. The second tab is the change log, newest first.
 */
class AdminBanScreen : AdminListScreen<Any>(Component.translatable("cobblemarket.ban.admin_title")) {
    /** The dialog's fields, and whether it changes the ban of the name it opened with. */
    private var name = ""
    private var duration = ""
    private var reason = ""
    private var editing = false

    override fun request() = sendToServer(if (showLog()) RequestBanChangesPayload() else RequestBanListPayload())

    /**
     * Bans are sorted here with the most recent ban first, while log rows keep the order the
     * server sent.
     */
    fun onBanList(p: BanListPayload) { if (!showLog()) received(p.bans.sortedByDescending { it.bannedAt }) }

    fun onBanChanges(p: BanChangesPayload) { if (showLog()) received(p.rows) }

    override fun addControls(x: Int, y: Int) {
        tabs(x, y, Component.translatable("cobblemarket.ban.tab_bans"), Component.translatable("cobblemarket.ban.tab_log"))
        // The add button exists only on the bans tab. It opens an empty dialog with an editable
        // name.
        if (!showLog()) button(x + 224, y, 80, Component.translatable("cobblemarket.ban.add")) { openBanDialog("", "", false) }
    }

    private fun showLog() = tab == 1

    override fun drawRow(g: GuiGraphics, e: Any, x: Int, y: Int) {
        val now = System.currentTimeMillis()
        when (e) {
            is BanInfo -> {
                g.drawString(font, e.playerName, x, y + 3, 0xFFFFFF)
                // The time left is expiresAt minus now, recomputed every frame. A null expiry is
                // shown as permanent.
                val left = e.expiresAt?.let { Component.translatable("cobblemarket.ban.remaining", BanState.remainingText(it - now)) }
                    ?: Component.translatable("cobblemarket.ban.permanent")
                g.drawString(font, left, x + 90, y + 3, 0xFF5555)
                val by = Component.translatable("cobblemarket.ban.by").append(e.bannedBy)
                if (e.reason.isNotBlank()) by.append(" · ").append(BanState.reasonText(e.reason))
                g.drawString(font, TextUtil.truncateStyled(by, 190), x, y + 12, 0x888888)
            }
            is BanChangesPayload.Row -> {
                // SimpleDateFormat formats the timestamp in the JVM's default time zone.
                g.drawString(font, SimpleDateFormat("MM-dd HH:mm").format(Date(e.timestamp)), x, y + 3, 0xAAAAAA)
                g.drawString(font, Component.translatable(e.actionKey), x + 70, y + 3, 0xFFAA00)
                g.drawString(font, "${e.operator} → ${e.targetName}", x + 140, y + 3, 0xFFFFFF)
                val length = e.durationMs?.let { BanState.remainingText(it) } ?: Component.translatable("cobblemarket.ban.permanent")
                // Entries whose action key ends in unban show no length, only a reason. copy gives
                // a mutable component that the reason can be appended to.
                val detail = if (e.actionKey.endsWith("unban")) Component.literal("") else length.copy()
                if (e.reason.isNotBlank()) detail.append(" · ").append(BanState.reasonText(e.reason))
                g.drawString(font, TextUtil.truncateStyled(detail, 290), x, y + 12, 0x888888)
            }
        }
    }

    /**
     * Edit pre-fills the time left in whole seconds, split into days, hours, minutes and seconds:
     * 90061 s becomes 1d1h1m1s. A permanent ban pre-fills blank. Unban is sent at once, keyed by
     * UUID, with no confirm.
     */
    override fun rowActions(e: Any) = if (e !is BanInfo) emptyList() else listOf(
        Component.translatable("cobblemarket.price_limit.edit") to { openBanDialog(e.playerName, e.expiresAt?.let { val s = (it - System.currentTimeMillis()) / 1000; "${s / 86400}d${s % 86400 / 3600}h${s % 3600 / 60}m${s % 60}s" } ?: "", true, e.reason) },
        Component.translatable("cobblemarket.ban.unban") to { sendToServer(AdminUnbanPayload(e.playerUuid)) },
    )

    /**
     * The fields are set before opening because the widget lambda runs on every rebuild and reads
     * them back. This is also how typed text survives a resize.
     */
    private fun openBanDialog(player: String, length: String, edit: Boolean, why: String = "") {
        name = player
        duration = length
        reason = why
        editing = edit
        openDialog(Renderable { g, _, _, _ -> drawDialogBox(g, 130, Component.translatable(if (edit) "cobblemarket.ban.edit_title" else "cobblemarket.ban.add")) }) {
            val x = dialogX() + 20
            // The box is 130 high and centred, so its top is height / 2 - 65, the same y that
            // drawDialogBox computes. The fields then sit 22 apart below the title.
            val top = height / 2 - 65
            // While editing, the name is locked because it identifies the ban being changed.
            field(x, top + 30, 220, "cobblemarket.ban.player_name", name) { name = it }.setEditable(!editing)
            field(x, top + 52, 220, "cobblemarket.ban.duration", duration) { duration = it }
            field(x, top + 74, 220, "cobblemarket.ban.reason", reason) { reason = it }
            button(width / 2 - 84, top + 102, 80, Component.translatable("cobblemarket.gui.confirm")) {
                // Name and reason are trimmed, but the duration is sent as typed. The editing flag
                // tells adding apart from changing.
                sendToServer(AdminBanPayload(name.trim(), duration, reason.trim(), editing))
                closeDialog()
            }
            button(width / 2 + 4, top + 102, 80, Component.translatable("cobblemarket.gui.cancel")) { closeDialog() }
        }
    }
}
