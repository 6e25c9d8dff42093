package com.braronix.cobblemarket.screen

import com.mojang.blaze3d.platform.NativeImage
import com.braronix.cobblemarket.client.playFailSound
import com.braronix.cobblemarket.client.PhotoTextureIds
import com.braronix.cobblemarket.network.AddTeleportEntryPayload
import com.braronix.cobblemarket.network.ApplyTeleportPayload
import com.braronix.cobblemarket.network.RemoveTeleportEntryPayload
import com.braronix.cobblemarket.network.SaveTeleportEntryPayload
import com.braronix.cobblemarket.platform.sendToServer
import com.braronix.cobblemarket.teleport.DEFAULT_ENTRY_IDS
import com.braronix.cobblemarket.util.TextUtil
import java.io.ByteArrayInputStream
import java.util.Locale
import net.minecraft.ChatFormatting
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

/**
 * Teleport screen with an edit dialog that handles four flows: plain edit, owner edit, add and
 * apply.
 */
class TeleportScreen : Screen(Component.empty()) {

    // ===== 编辑弹框状态 =====
    private var editEntryId: String? = null            // 非空：编辑已有点位
    private var ownerEdit = false                      // 通过申请回路编辑点位
    private var adding = false                         // 新增点位
    private var applying = false                       // 申请公共点位
    private var targetTabId: String? = null            // 目标标签页
    private var targetTabListOpen = false
    private var editDraft: EditDraft? = null
    private var nameField: EditBox? = null
    private var iconField: EditBox? = null
    private var commandField: EditBox? = null
    private var cooldownField: EditBox? = null
    private var saveButton: NineSliceButton? = null
    private var captureReady = false                   // 已从当前位置取坐标
    // 已选的图标图片（PNG 原始字节）。
    private var chosenIconBytes: ByteArray? = null
    // chosenIconBytes 的预览纹理：清图标/切图标时释放。
    private var chosenIconTexture: ResourceLocation? = null
    private var chosenIconTexW: Int = 0
    private var chosenIconTexH: Int = 0
    // 输入框原文：输入框不存在时以此为准。
    private var pendingNameText: String = ""
    private var pendingIconText: String = ""
    private var pendingCommandText: String = ""
    private var pendingCooldownText: String = ""
    // 保存中：防重复提交。
    private var saving = false
    private var saveStartedAt = 0L

    private fun openIconCrop(bytes: ByteArray) {
        val screen = minecraft ?: return
        screen.setScreen(
            TeleportIconCropScreen(bytes, this) { png -> setChosenIcon(png) },
        )
    }

    /** 设置已选图标 = 清空 URL栏 + 切成新纹理。 */
    private fun setChosenIcon(bytes: ByteArray) {
        chosenIconBytes = bytes
        // An uploaded image and a typed icon URL are kept exclusive: choosing an image empties the
        // URL text, both in the field and in its pending copy.
        iconField?.value = ""
        pendingIconText = ""
        // Release first: ensureChosenIconPreview returns early while a texture id is set, so the
        // old preview would otherwise stay on screen.
        destroyChosenIconTexture()
        ensureChosenIconPreview()
    }

    /** 懒加载已选图标预览纹理。 */
    private fun ensureChosenIconPreview() {
        if (chosenIconTexture != null) return
        val bytes = chosenIconBytes ?: return
        val mc = minecraft ?: return
        // Bytes that fail to decode, or decode to an empty image, leave no preview but stay in
        // chosenIconBytes and are still sent on save.
        val image = runCatching { NativeImage.read(ByteArrayInputStream(bytes)) }.getOrNull() ?: return
        if (image.width <= 0 || image.height <= 0) {
            image.close()
            return
        }
        val id = PhotoTextureIds.next("teleport_apply_icon")
        val texture = DynamicTexture(image)
        // If registration fails the texture is closed to free its image, and chosenIconTexture
        // stays null so a later call retries.
        val registered = runCatching { mc.textureManager.register(id, texture) }
        if (registered.isSuccess) {
            chosenIconTexture = id
            chosenIconTexW = image.width
            chosenIconTexH = image.height
        } else {
            runCatching { texture.close() }
        }
    }

    private fun clearChosenIcon() {
        chosenIconBytes = null
        destroyChosenIconTexture()
    }

    private fun destroyChosenIconTexture() {
        val id = chosenIconTexture ?: return
        // Cleared before the release call, so a release that throws still leaves the state reset.
        chosenIconTexture = null
        chosenIconTexW = 0
        chosenIconTexH = 0
        runCatching { minecraft?.textureManager?.release(id) }
    }

    private fun removeEditEntry() {
        val id = editEntryId ?: return
        sendToServer(RemoveTeleportEntryPayload(id))
        closeEditDialog()
    }

    /** 取玩家当前位置与朝向。 */
    private fun captureCurrentPosition() {
        val player = minecraft?.player ?: return
        val draft = editDraft ?: return
        // Dimension is stored as its resource location string; facing comes from yRot/xRot.
        draft.dimension = player.level().dimension().location().toString()
        draft.x = player.x
        draft.y = player.y
        draft.z = player.z
        draft.yaw = player.yRot
        draft.pitch = player.xRot
        captureReady = true
    }

    /** 保存编辑弹框。 */
    private fun saveEdit() {
        if (saving) return
        val draft = editDraft ?: return
        val entryId = editEntryId
        // Plain edit needs an existing entry id; this guard is what keeps the entryId!! in the
        // final save branch from failing.
        if (!adding && !applying && entryId == null) return
        val commandText = commandField?.value ?: pendingCommandText
        val iconText = iconField?.value ?: pendingIconText
        val nameText = (nameField?.value ?: pendingNameText).trim()
        val cooldownText = (cooldownField?.value ?: pendingCooldownText).trim()
        // Blank or non-numeric input becomes 0, so "abc" saves as no cooldown, while "5000" parses
        // and is then rejected by the 0..3600 check.
        val cooldownValue = if (cooldownText.isEmpty()) 0 else cooldownText.toIntOrNull() ?: 0

        // 默认点位在普通编辑时允许名称留空。
        val isDefaultEntry = draft.entryId in DEFAULT_ENTRY_IDS
        // Only a plain edit of a default entry may leave the name blank; adding, applying and
        // owner edits always need one.
        val canBlankLocalVanillaName = !adding && !applying && !ownerEdit && isDefaultEntry

        if (nameText.isEmpty() && !canBlankLocalVanillaName) {
            playFailSound()
            red("cobblemarket.teleport.need_name")
            return
        }
        // Apply and owner-edit payloads carry no cooldown, so the range is only enforced for add
        // and plain edit.
        if (!applying && !ownerEdit && cooldownValue !in 0..3600) {
            playFailSound()
            red("cobblemarket.teleport.cooldown_out_of_range")
            return
        }
        if (draft.mode == 2 && commandText.trim().isEmpty()) {
            playFailSound()
            red("cobblemarket.teleport.need_command")
            return
        }
        if (draft.mode == 1 && !captureReady) {
            playFailSound()
            red("cobblemarket.teleport.need_coords")
            return
        }

        // 保存中再点击无效，防重复提交。
        saving = true
        saveStartedAt = System.currentTimeMillis()
        saveButton?.active = false

        when {
            // Target tab falls back from the chosen tab to the current tab, then to "dimensions".
            applying -> sendToServer(ApplyTeleportPayload(
                (targetTabId ?: currentTab()?.id ?: "dimensions"),
                nameText,
                draft.mode,
                draft.dimension,
                draft.x,
                draft.y,
                draft.z,
                draft.yaw,
                draft.pitch,
                commandText.trim(),
                chosenIconBytes ?: ByteArray(0),
            ))
            // 复用申请回路，以 edit 模式指向原点位。
            ownerEdit -> sendToServer(ApplyTeleportPayload(
                "",
                nameText,
                draft.mode,
                draft.dimension,
                draft.x,
                draft.y,
                draft.z,
                draft.yaw,
                draft.pitch,
                commandText.trim(),
                chosenIconBytes ?: ByteArray(0),
                "edit",
                draft.entryId,
            ))
            // Only adding and plain edit send the icon URL text and the cooldown; the apply paths
            // send just the image bytes.
            adding -> sendToServer(AddTeleportEntryPayload(
                targetTabId ?: currentTab()?.id ?: "dimensions",
                nameText,
                iconText.trim(),
                draft.mode,
                draft.dimension,
                draft.x,
                draft.y,
                draft.z,
                draft.yaw,
                draft.pitch,
                commandText.trim(),
                cooldownValue,
                chosenIconBytes ?: ByteArray(0),
            ))
            else -> sendToServer(SaveTeleportEntryPayload(
                entryId!!,
                iconText.trim(),
                draft.mode,
                draft.dimension,
                draft.x,
                draft.y,
                draft.z,
                draft.yaw,
                draft.pitch,
                commandText.trim(),
                nameText,
                cooldownValue,
                chosenIconBytes ?: ByteArray(0),
            ))
        }
    }

    private fun renderEditDialog(context: GuiGraphics, mouseX: Int, mouseY: Int) {
        val draft = editDraft ?: return
        val r = editDialogRect()
        val bx = r[0]
        val by = r[1]
        val bw = r[2]
        val bh = r[3]
        drawScreenDimMask(context, width, height)
        drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, bx, by, bw, bh, 0, 40)

        // Delete is offered only for a plain edit of an entry whose id is not blank.
        val hasDelete = !adding && !applying && !ownerEdit && draft.entryId.isNotBlank()
        // The edit title is cut to the dialog width less 116 px when the delete button is present,
        // or 28 px otherwise.
        val title = when {
            adding -> Component.translatable("cobblemarket.teleport.add_title").withStyle(ChatFormatting.GOLD)
            applying -> Component.translatable("cobblemarket.teleport.apply_title").withStyle(ChatFormatting.GOLD)
            ownerEdit -> Component.translatable("cobblemarket.teleport.apply_edit_title").withStyle(ChatFormatting.GOLD)
            else -> TextUtil.truncateStyled(
                Component.translatable("cobblemarket.teleport.edit_title").append("  ").append(draft.label),
                bw - if (hasDelete) 116 else 28,
            ).copy().withStyle(ChatFormatting.GOLD)
        }
        context.drawCenteredString(font, title, bx + bw / 2, by + 10, 0xFFFFFF)
        context.drawString(font, Component.translatable("cobblemarket.teleport.name_label"), bx + 10, by + 34, 0xFFFFFF)
        context.drawString(font, Component.translatable("cobblemarket.teleport.icon_label"), bx + 10, by + 56, 0xFFFFFF)
        context.drawString(font, Component.translatable("cobblemarket.teleport.mode_label"), bx + 10, by + 78, 0xFFFFFF)
        // The row at by + 154 shows the target tab when applying, a hint when owner-editing, or
        // the cooldown otherwise; adding puts its target tab one row lower at by + 176.
        if (applying) {
            context.drawString(font, Component.translatable("cobblemarket.teleport.target_tab_label"), bx + 10, by + 154, 0xFFFFFF)
            drawTargetTabButton(context, mouseX, mouseY)
        } else if (ownerEdit) {
            context.drawString(
                font,
                Component.translatable("cobblemarket.teleport.apply_edit_hint"),
                bx + 10,
                by + 158,
                0x888888,
            )
        } else {
            context.drawString(font, Component.translatable("cobblemarket.teleport.cooldown_label"), bx + 10, by + 154, 0xFFFFFF)
            if (adding) {
                context.drawString(font, Component.translatable("cobblemarket.teleport.target_tab_label"), bx + 10, by + 176, 0xFFFFFF)
                drawTargetTabButton(context, mouseX, mouseY)
            }
        }
        drawIconRow(context, mouseX, mouseY)
        // Mode 1 shows captured dimension, coordinates and facing; every other mode shows the
        // command rows.
        if (draft.mode == 1) {
            context.drawString(font, Component.translatable("cobblemarket.teleport.dimension_label"), bx + 10, by + 106, 0xAAAAAA)
            context.drawString(font, dimensionName(draft.dimension), bx + 70, by + 106, 0xFFFFFF)
            // Locale.ROOT keeps a dot as the decimal separator in every player locale, e.g. x =
            // 12.34 shows as "12.3".
            val coordText = if (captureReady) String.format(Locale.ROOT, "%.1f / %.1f / %.1f", draft.x, draft.y, draft.z) else null
            context.drawString(font, Component.translatable("cobblemarket.teleport.coords_label"), bx + 10, by + 120, 0xAAAAAA)
            val coordComp = if (coordText != null) Component.literal(coordText) else Component.translatable("cobblemarket.teleport.coords_none")
            context.drawString(font, coordComp, bx + 70, by + 120, if (coordText != null) 0xFFFFFF else 0x888888)
            if (captureReady) {
                context.drawString(font, Component.translatable("cobblemarket.teleport.facing_label"), bx + 10, by + 134, 0xAAAAAA)
                val facingText = String.format(Locale.ROOT, "%.1f / %.1f", draft.yaw, draft.pitch)
                context.drawString(font, Component.literal(facingText), bx + 70, by + 134, 0xFFFFFF)
            }
        } else {
            context.drawString(font, Component.translatable("cobblemarket.teleport.command_label"), bx + 10, by + 106, 0xAAAAAA)
            context.drawString(font, Component.translatable("cobblemarket.teleport.command_warn"), bx + 10, by + 128, 0x888888)
        }
        super.render(context, mouseX, mouseY, 0f)
        // 取当前位置按钮（坐标点位）：在弹框子部件之后绘制，确保覆盖在弹框上。
        // 新增/申请时标签页下拉列表展开则隐藏。
        if (draft.mode == 1 && (!(applying || adding) || !targetTabListOpen)) {
            val cb = captureButtonRect()
            val hover = inRect(cb, mouseX.toDouble(), mouseY.toDouble())
            // Texture variant 1 draws the hovered state, 0 the idle one.
            drawNineSlice(context, BUTTON_TEXTURE, cb[0], cb[1], cb[2], cb[3], if (hover) 1 else 0, 120)
            // The icon is inset 2 px on each side, so a 20 px button gets a 16 px icon.
            drawTextureScaled(context, GENERIC_ICON, 48, cb[0] + 2, cb[1] + 2, cb[2] - 4)
            if (hover) {
                drawTip(context, Component.translatable("cobblemarket.teleport.grab_coords"), mouseX, mouseY)
            }
        }
    }

    private companion object {
        private val GENERIC_ICON = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/icon/location.png")
    }
}
