package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.client.CloseAnimation
import com.braronix.cobblemarket.client.CobbleMarketClient
import com.braronix.cobblemarket.client.TeleportDataCache
import com.braronix.cobblemarket.client.TeleportIconTextures
import com.braronix.cobblemarket.client.playButtonClickSound
import com.braronix.cobblemarket.network.ReviewTeleportApplicationPayload
import com.braronix.cobblemarket.network.TeleportSaveResultPayload
import com.braronix.cobblemarket.platform.sendToServer
import com.braronix.cobblemarket.util.TextUtil
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import net.minecraft.ChatFormatting
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import org.lwjgl.glfw.GLFW

class TeleportScreen : Screen(Component.empty()) {

    private var selectedTabId: String? = null
    private var page = 0

    // 添加成功后待定位的新传点 id
    private var pendingFocusEntryId: String? = null

    // 传点编辑弹窗状态
    private var editEntryId: String? = null
    private var ownerEdit = false
    private var adding = false
    private var applying = false
    // 目标栏目选择列表
    private var targetTabListOpen = false
    private var targetTabScroll = 0
    private var saveButton: NineSliceButton? = null
    // 栏目添加/编辑弹窗状态
    private var tabAddOpen = false
    private var tabEditOpen = false
    private var editingTabId: String? = null
    private var tabDeleteButton: NineSliceButton? = null
    private var pendingTabDelete = false
    /** 栏目编辑弹窗内的维度编辑列表状态。 */
    private var dimEditListOpen = false
    private var appsOpen = false
    private var reviewOpen = false
    private var reviewAppId: String? = null
    private var saving = false

    private fun reviewCurrentApplication(approve: Boolean) {
        // Without a selected application, nothing is sent and the dialog stays open.
        val id = reviewAppId ?: return
        // 同意时播放成功音效
        if (approve) {
            CobbleMarketClient.playResultSound(true)
        }
        sendToServer(ReviewTeleportApplicationPayload(id, approve))
        closeReviewDialog()
    }

    private fun closeReviewDialog() {
        // Focus is cleared along with the widgets, so key input does not go to a removed dialog
        // button.
        clearWidgets()
        setFocused(null)
        reviewOpen = false
        reviewAppId = null
    }

    // 审核弹窗：暗幕在 z=100，弹窗底、内容与子组件在 z=200
    private fun renderReviewDialog(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        // If the application is no longer in the cache, nothing is drawn, not even the dim mask.
        val app = TeleportDataCache.applications.firstOrNull { it.id == reviewAppId } ?: return
        val rect = reviewDialogRect()
        val x = rect[0]
        val y = rect[1]
        val w = rect[2]
        context.pose().pushPose()
        context.pose().translate(0.0, 0.0, 100.0)
        drawScreenDimMask(context, width, height)
        context.pose().popPose()
        context.pose().pushPose()
        context.pose().translate(0.0, 0.0, 200.0)
        drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, x, y, w, rect[3], 0, 40)
        // 标题
        context.drawCenteredString(
            font,
            Component.translatable("cobblemarket.teleport.review_title").withStyle(ChatFormatting.GOLD),
            x + w / 2, y + 10, 0xFFFFFF
        )
        // 标题栏底分隔线
        context.fill(x + 14, y + 32, x + w - 14, y + 32 + 1, 0xFF888888.toInt())

        val rows = ArrayList<Pair<Component, Component>>()
        // 申请时间、名称
        rows.add(
            Component.translatable("cobblemarket.teleport.apply_time_label")
                to Component.literal(formatApplyTime(app.createdAt, APPLY_FULL_TIME_FORMAT))
        )
        rows.add(
            Component.translatable("cobblemarket.teleport.name_label")
                to Component.literal(TextUtil.truncateString(app.name, 200))
        )
        // 目标栏目
        rows.add(
            Component.translatable("cobblemarket.teleport.target_tab_label")
                to applicationTabLabel(app.tabId)
        )
        rows.add(
            Component.translatable("cobblemarket.teleport.mode_label")
                to Component.translatable(
                    if (app.mode == 1) "cobblemarket.teleport.mode_coords"
                    else "cobblemarket.teleport.mode_command"
                )
        )
        if (app.mode == 1) {
            rows.add(
                Component.translatable("cobblemarket.teleport.dimension_label")
                    to dimensionName(app.dimension)
            )
            rows.add(
                Component.translatable("cobblemarket.teleport.coords_label")
                    to Component.literal(String.format(Locale.ROOT, "%.1f / %.1f / %.1f", app.x, app.y, app.z))
            )
            rows.add(
                Component.translatable("cobblemarket.teleport.facing_label")
                    to Component.literal(String.format(Locale.ROOT, "%.1f / %.1f", app.yaw, app.pitch))
            )
        }
        val iconLabel = Component.translatable("cobblemarket.teleport.icon_label")
        // 标签列取所有标签（含图标标签）的最大宽度，值列取最长值并限制在弹窗可用宽内，两列整体居中
        val labelW = (rows.map { it.first } + iconLabel).maxOf { font.width(it) }
        // 28 is the two 14 px side margins and 12 is the gap between columns. For example, w=300
        // and labelW=60 give 200. The value is never below 40, even if that overflows the dialog.
        val maxValueW = (w - 28 - labelW - 12).coerceAtLeast(40)
        val valueW = rows.maxOf { font.width(it.second) }.coerceAtMost(maxValueW)
        // The two columns are centred as a block. For example, w=300, labelW=60 and valueW=100
        // give startX=x+64 and valueX=x+136.
        val startX = x + (w - (labelW + 12 + valueW)) / 2
        val valueX = startX + labelW + 12
        // 申请人行（头像 + 文字，整体居中）；UUID 无法解析时传 null
        val applicantLine = Component.translatable(
            "cobblemarket.teleport.applicant_line",
            Component.literal(TextUtil.truncateString(app.applicantName, w - 120))
        )
        val headSize = 24
        val groupW = headSize + 8 + font.width(applicantLine)
        val headX = x + (w - groupW) / 2
        val uuid: UUID? = runCatching { UUID.fromString(app.applicantUuid) }.getOrNull()
        drawPlayerAvatar(context, uuid, app.applicantName, headX, y + 38, headSize)
        context.drawString(font, applicantLine, headX + headSize + 8, y + 44, 0xFFFFFF)
        // Rows start below the 24 px avatar drawn at y+38 and are 14 px apart.
        var rowY = y + 72
        for ((label, value) in rows) {
            // Labels are right-aligned 8 px left of valueX, inside the 12 px gap.
            context.drawString(font, label, valueX - 8 - font.width(label), rowY, 0xAAAAAA)
            // Only the plain string of each value is drawn, so any style on the value component is
            // lost and all values render white.
            context.drawString(font, Component.literal(TextUtil.truncateString(value.string, valueW)), valueX, rowY, 0xFFFFFF)
            rowY += 14
        }
        // The command text is shown only for mode 2. Any mode other than 1 is labelled as command
        // mode above, but only mode 2 draws the command.
        if (app.mode == 2) {
            val commandLabel = Component.translatable("cobblemarket.teleport.command_label")
            context.drawString(font, commandLabel, valueX - 8 - font.width(commandLabel), rowY, 0xAAAAAA)
            // 按值列可用宽度折行，最多 3 行
            val cmdWrapW = (x + w - 14 - valueX).coerceAtLeast(40)
            val cmdLines = font.split(Component.literal(app.command), cmdWrapW)
            // The wrapped command lines are 10 px apart. Lines after the third are dropped.
            cmdLines.take(3).forEachIndexed { i, line -> context.drawString(font, line, valueX, rowY + i * 10, 0xFFFFFF) }
        }
        // 图标行（默认 / 自定义贴图 / 加载中或失败）
        val iconY = y + 172
        context.drawString(font, iconLabel, valueX - 8 - font.width(iconLabel), iconY, 0xAAAAAA)
        if (app.iconFile.isBlank()) {
            context.drawString(font, Component.translatable("cobblemarket.teleport.icon_default"), valueX, iconY, 0x888888)
        } else {
            val icon = TeleportIconTextures.get(app.iconFile)
            if (icon != null) {
                drawTextureFit(context, icon.id, icon.width, icon.height, valueX, iconY - 6, 24)
            } else {
                // This tells a failed load (a dash) apart from one still in progress.
                val loadingFailed = TeleportIconTextures.isFailed(app.iconFile)
                context.drawString(
                    font,
                    if (loadingFailed) Component.literal("\u2014") else Component.translatable("cobblemarket.gui.loading"),
                    valueX, iconY, 0x888888
                )
            }
        }
        // 子组件（按钮等）画在弹窗之上
        super.render(context, mouseX, mouseY, 0f)
        // super.render runs before this pop, so widgets get the same z=200 offset as the dialog.
        context.pose().popPose()
    }

    /** 审核弹窗的目标栏目名（找不到栏目时：空或 dimensions → 维度栏目，否则原 id）。 */
    private fun applicationTabLabel(tabId: String): Component {
        TeleportDataCache.tabs.firstOrNull { it.id == tabId }?.let { return tabLabel(it) }
        return if (tabId.isBlank() || tabId == "dimensions") {
            Component.translatable("cobblemarket.teleport.tab.dimensions")
        } else {
            Component.literal(tabId) // 未找到栏目 → 显示原 id
        }
    }

    private fun dimensionName(dim: String): Component {
        return when (dim) {
            "minecraft:overworld" -> Component.translatable("cobblemarket.teleport.dimension.overworld")
            "minecraft:the_nether" -> Component.translatable("cobblemarket.teleport.dimension.nether")
            "minecraft:the_end" -> Component.translatable("cobblemarket.teleport.dimension.end")
            else -> if (dim.isBlank()) Component.translatable("cobblemarket.teleport.coords_none")
            else Component.literal(dim)
        }
    }

    /** 服务端保存结果回调：按当前打开的弹窗收尾。 */
    fun onSaveResult(payload: TeleportSaveResultPayload) {
        // The branches are checked in a fixed order (adding, applying or owner edit, tab add, tab
        // edit, then plain entry edit) and each one returns, so only the first open dialog handles
        // a result. The entry id is compared only in the last case.
        if (adding) {
            saving = false
            saveButton?.active = true
            minecraft?.player?.displayClientMessage(payload.message, false)
            CobbleMarketClient.playResultSound(payload.success)
            // 成功关弹窗前记下新传点 id，以便随后定位
            if (payload.success) {
                pendingFocusEntryId = payload.entryId
                closeEditDialog()
            }
            return
        }
        if (applying || ownerEdit) {
            saving = false; saveButton?.active = true
            minecraft?.player?.displayClientMessage(payload.message, false)
            CobbleMarketClient.playResultSound(payload.success)
            if (payload.success) closeEditDialog()
            return
        }
        if (tabAddOpen) {
            saving = false; saveButton?.active = true
            minecraft?.player?.displayClientMessage(payload.message, false)
            CobbleMarketClient.playResultSound(payload.success)
            if (payload.success) {
                // 栏目添加成功 → 跳到新建栏目（entryId 即 tabId）
                if (payload.entryId.isNotBlank()) selectedTabId = payload.entryId
                page = 0
                closeTabAddDialog()
            }
            return
        }
        if (tabEditOpen) {
            saving = false; saveButton?.active = true; tabDeleteButton?.active = true
            minecraft?.player?.displayClientMessage(payload.message, false)
            CobbleMarketClient.playResultSound(payload.success)
            if (payload.success) {
                // 删除的是当前选中栏目 → 清空选择
                if (pendingTabDelete && selectedTabId == editingTabId) selectedTabId = null
                pendingTabDelete = false
                page = 0; closeTabEditDialog()
            } else pendingTabDelete = false
            return
        }
        // 只处理与当前编辑传点 id 匹配的结果
        if (editEntryId != payload.entryId) return
        // Saving is cleared and the button re-enabled on failure as well as success, so the user
        // can retry after an error.
        saving = false
        saveButton?.active = true
        minecraft?.player?.displayClientMessage(payload.message, false)
        CobbleMarketClient.playResultSound(payload.success)
        if (payload.success) closeEditDialog()
    }

    // 键盘：弹窗优先处理 ESC / Enter，无弹窗时 ESC 返回快捷展柜
    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        if (editDialogOpen()) {
            when (keyCode) {
                GLFW.GLFW_KEY_ESCAPE -> {
                    // 目标栏目列表开着时 ESC 只收起列表
                    if ((applying || adding) && targetTabListOpen) {
                        // The scroll is reset before the rebuild, so the list opens at the top
                        // next time.
                        playButtonClickSound(); targetTabListOpen = false; targetTabScroll = 0; rebuildTargetTabList()
                    } else { playButtonClickSound(); closeEditDialog() }
                    return true
                }
                // While the target tab list is open in apply or add mode, Enter is consumed
                // without saving. Owner edit always saves, whatever the list state.
                GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> { if (!(applying || adding) || !targetTabListOpen) saveEdit(); return true }
                else -> return super.keyPressed(keyCode, scanCode, modifiers)
            }
        }
        if (tabAddOpen) {
            when (keyCode) {
                GLFW.GLFW_KEY_ESCAPE -> { playButtonClickSound(); closeTabAddDialog(); return true }
                GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> { saveTabAdd(); return true }
                else -> return super.keyPressed(keyCode, scanCode, modifiers)
            }
        }
        if (tabEditOpen) {
            when (keyCode) {
                GLFW.GLFW_KEY_ESCAPE -> {
                    // 维度编辑列表开着时 ESC 只收起列表
                    if (dimEditListOpen) { playButtonClickSound(); closeDimEditList() }
                    else { playButtonClickSound(); closeTabEditDialog() }
                    return true
                }
                GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                    if (dimEditListOpen) return true // 列表打开时 Enter 不保存
                    saveTabEdit(); return true
                }
                else -> return super.keyPressed(keyCode, scanCode, modifiers)
            }
        }
        // 审核弹窗：ESC 关窗
        if (reviewOpen) {
            when (keyCode) {
                GLFW.GLFW_KEY_ESCAPE -> { playButtonClickSound(); closeReviewDialog(); return true }
                else -> return super.keyPressed(keyCode, scanCode, modifiers)
            }
        }
        // 申请列表弹窗：ESC 关窗
        if (appsOpen) {
            when (keyCode) {
                GLFW.GLFW_KEY_ESCAPE -> { playButtonClickSound(); closeApplicationsDialog(); return true }
                else -> return super.keyPressed(keyCode, scanCode, modifiers)
            }
        }
        // 无弹窗：ESC 播关闭音并返回快捷展柜
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            CloseAnimation.playCloseSound()
            returnToQuickShowcase()
            return true
        }
        return super.keyPressed(keyCode, scanCode, modifiers)
    }

    private companion object {
        /**
         * The time is shown to minute precision. Seconds are not shown.
         */
        private val APPLY_FULL_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
    }
}
