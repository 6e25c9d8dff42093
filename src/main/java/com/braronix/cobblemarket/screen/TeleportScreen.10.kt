package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.client.ClientConfig
import com.braronix.cobblemarket.client.CobbleMarketClient
import com.braronix.cobblemarket.client.TeleportDataCache
import com.braronix.cobblemarket.client.TeleportIconTextures
import com.braronix.cobblemarket.network.RequestTeleportIconsPayload
import com.braronix.cobblemarket.platform.sendToServer
import com.braronix.cobblemarket.teleport.TeleportEntry
import net.minecraft.ChatFormatting
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

class TeleportScreen : Screen(Component.translatable("cobblemarket.teleport.title")) {

    private var tabAddOpen = false
    private var tabEditOpen = false
    private val requestedIcons = LinkedHashSet<String>()

    /** 对话框打开时按住快捷展示键，吞掉该键字符，避免误输入。 */
    override fun charTyped(chr: Char, modifiers: Int): Boolean {
        if ((editDialogOpen() || tabAddOpen || tabEditOpen) && CobbleMarketClient.isQuickShowcaseKeyHeld()) {
            val k = CobbleMarketClient.quickShowcaseKeyChar()
            // Only the showcase key's own character is swallowed, matched case-insensitively;
            // other typing still reaches the dialog.
            if (k != null && chr.equals(k, ignoreCase = true)) return true
        }
        return super.charTyped(chr, modifiers)
    }

    /**
     * 从传送 UI 回到快捷展示。
     * 长按模式下补一次按键状态检查，确保松手时同时关闭两层 UI。
     */
    private fun returnToQuickShowcase() {
        val mc = minecraft ?: return
        val qs = QuickShowcaseScreen(true)
        mc.setScreen(qs)
        // In hold mode the key may be released while screens switch; if it is already up, the new
        // showcase closes at once so both layers close together.
        if (!ClientConfig.quickShowcasePressOnce && !CobbleMarketClient.isQuickShowcaseKeyHeld()) {
            qs.requestClose()
        }
    }

    /** 对本地缓存中尚未加载的条目图标发起一次请求（去重 + 分批）。 */
    private fun ensureIconsRequested() {
        val need = LinkedHashSet<String>()
        for (tab in TeleportDataCache.tabs) for (e in tab.entries) {
            val file = e.iconFile
            // An icon is skipped if it has no file name, is already loaded, has failed, or was
            // already requested from this screen.
            if (file.isNotBlank() && TeleportIconTextures.get(file) == null
                && !TeleportIconTextures.isFailed(file) && !requestedIcons.contains(file)) need.add(file)
        }
        for (app in TeleportDataCache.applications) {
            val file = app.iconFile
            if (file.isNotBlank() && TeleportIconTextures.get(file) == null
                && !TeleportIconTextures.isFailed(file) && !requestedIcons.contains(file)) need.add(file)
        }
        if (need.isEmpty()) return
        // Only the first 8 missing icons are requested per call. They are marked as requested
        // before any reply, so later calls skip them and send the next batch instead.
        val batch = need.take(8).also { requestedIcons.addAll(it) }
        sendToServer(RequestTeleportIconsPayload(batch))
    }

    /**
     * rect is [x, y, w, h]; the right and bottom edges are excluded.
     */
    private fun inRect(rect: IntArray, mx: Double, my: Double): Boolean =
        mx >= rect[0] && mx < rect[0] + rect[2] && my >= rect[1] && my < rect[1] + rect[3]

    /**
     * Does nothing when there is no client or player.
     */
    private fun red(key: String, vararg args: Any) {
        ((minecraft ?: return).player ?: return).displayClientMessage(
            Component.translatable(key, *args).withStyle(ChatFormatting.RED), false)
    }

    // region Tooltip
    private fun drawEntryTooltip(context: GuiGraphics, entry: TeleportEntry, mouseX: Int, mouseY: Int) {
        val lines = mutableListOf<Component>()
        lines.add(entryName(entry))
        lines.add(
            Component.translatable(
                if (entry.mode == 0) "cobblemarket.teleport.not_set"
                else "cobblemarket.teleport.hint"
            ).withStyle(ChatFormatting.GRAY)
        )
        if (entry.cooldownSeconds > 0)
            lines.add(Component.translatable("cobblemarket.teleport.cooldown_tip", entry.cooldownSeconds).withStyle(ChatFormatting.GRAY))
        // 有编辑权限时可编辑任意瞬移点；否则只提示自己设置的瞬移点可编辑。
        if (canEdit()) lines.add(Component.translatable("cobblemarket.teleport.right_click_edit").withStyle(ChatFormatting.GRAY))
        else if (isOwnEntry(entry)) lines.add(Component.translatable("cobblemarket.teleport.right_click_edit_own").withStyle(ChatFormatting.GRAY))

        val pad = 4; val lineH = font.lineHeight + 2
        var w = font.width(lines.first())
        for (l in lines.drop(1)) w = maxOf(w, font.width(l))
        w += pad * 2
        // The last line has no 2px gap below it. With lineHeight 9 and 3 lines: 3*11 + 8 - 2 = 39.
        val h = lines.size * lineH + pad * 2 - 2
        var x = mouseX + 12; var y = mouseY + 12
        // If the tooltip would cross the right edge, it flips to the left of the cursor and is
        // then clamped to a 4px margin. With width 400, mouseX 380 and w 60, x becomes 308.
        if (x + w > this.width - 4) x = mouseX - 12 - w; if (x < 4) x = 4
        if (y + h > this.height - 4) y = mouseY - 12 - h; if (y < 4) y = 4
        // The z offset of 400 draws the tooltip above items and widgets already rendered.
        context.pose().pushPose(); context.pose().translate(0.0, 0.0, 400.0)
        context.fill(x, y, x + w, y + h, 0xF0101010.toInt())
        drawNineSlice(context, ROW_BACKGROUND_TEXTURE, x, y, w, h, 1, 120)
        for ((index, line) in lines.withIndex())
            context.drawString(this.font, line, x + pad, y + pad + index * lineH, if (index == 0) 0xFFFFFF else 0xAAAAAA)
        context.pose().popPose()
    }

    private fun drawTip(context: GuiGraphics, text: Component, mouseX: Int, mouseY: Int) {
        val pad = 4
        val w = font.width(text) + pad * 2; val h = font.lineHeight + pad * 2
        var x = mouseX + 12; var y = mouseY + 12
        if (x + w > this.width - 4) x = mouseX - 12 - w; if (x < 4) x = 4
        if (y + h > this.height - 4) y = mouseY - 12 - h; if (y < 4) y = 4
        context.pose().pushPose(); context.pose().translate(0.0, 0.0, 400.0)
        context.fill(x, y, x + w, y + h, 0xF0101010.toInt())
        drawNineSlice(context, ROW_BACKGROUND_TEXTURE, x, y, w, h, 1, 120)
        context.drawString(this.font, text, x + pad, y + pad, 0xFFFFFF)
        context.pose().popPose()
    }
    // endregion

    // region Edit 对话框
    private data class EditDraft(
        val entryId: String,
        val label: Component,
        var mode: Int,
        var dimension: String,
        var x: Double,
        var y: Double,
        var z: Double,
        var yaw: Float,
        var pitch: Float,
    )
    // endregion

    private class MaskedIcon(val id: ResourceLocation, val texture: DynamicTexture)
}
