/*
 * Shows a captured photo in a centred dialog over the running game, with a caption field and
 * toggles for a signature head and the capture coordinates. From there the player can upload the
 * photo, keep it in the local album, open it in PhotoEditScreen, or dismiss it. init computes the
 * layout into shared fields, and both render and mouseClicked derive every hand-drawn button from
 * the same origin helpers, so hit areas match the drawn buttons. The sending flag locks all input
 * from send() until onMarketResult delivers the server reply or tick gives up after 5000 ms. With
 * albumEntryId set, saving updates that album entry and closing returns to the gallery.
 */
package com.braronix.cobblemarket.screen

import com.mojang.blaze3d.platform.NativeImage
import com.braronix.cobblemarket.client.drawAmountWithUnit
import com.braronix.cobblemarket.client.formatBalanceLong
import com.braronix.cobblemarket.client.PhotoFrame

import kotlin.math.max
import kotlin.math.min

import net.minecraft.ChatFormatting
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

/**
 * 照片发送确认窗口：预览照片、填写附言、切换签名与坐标，可发送、存入相册或进入 [PhotoEditScreen] 编辑。
 * 确认发送时会先静默存入相册。
 */
class PhotoConfirmScreen(
    private val texture: ResourceLocation,
    /** 照片原图尺寸，编辑/相册记录用。 */
    private val texW: Int,
    private val texH: Int,
    private val photoBytes: ByteArray,
    private val captureLocation: Triple<Int, Int, Int>?,
    private val capturedAt: Long,
    /** 预填照片附言（编辑已有相册项时使用）。 */
    private val initialName: String = "",
    /** 是否附带快摄时的坐标（编辑已有相册项时保留原始选择）。 */
    private val initialShareLocation: Boolean = false,
    /** 非 null 表示正在编辑相册已有项：底部按钮改为“保存修改”，原地更新而非新增。 */
    private val albumEntryId: java.util.UUID? = null,
    /** 签名者 uuid；空串表示无签名。 */
    private val signatureUuid: String = "",
    private val signatureName: String = "",
    /** 签名开关的初始状态（用于编辑相册已有项时预填）。 */
    private val initialSignatureOn: Boolean = true,
) : Screen(Component.literal("")) {
    /**
     * Computed only in album mode. It is the key for fetching tip totals; when it is null, no tips
     * are shown and tips never lock the signature toggle.
     */
    private val albumTipsHash: String? =
        if (albumEntryId != null) com.braronix.cobblemarket.client.sha256Hex(photoBytes) else null
    /**
     * True from send() until a result arrives or the timeout passes; while set, clicks, Esc,
     * editing and the caption field are all blocked.
     */
    private var sending = false
    private var sendStartedAt = 0L
    /**
     * Set only by an explicit album save; in new-photo mode it disables the save button and stops
     * repeat saves.
     */
    private var savedToGallery = false
    /**
     * Set when send() stored the photo silently, so a later explicit save only confirms and does
     * not write a second album entry.
     */
    private var autoSavedToGallery = false
    private var shareLocation = initialShareLocation
    /**
     * The signature can start switched on only when a signer uuid is present.
     */
    private var signatureOn = initialSignatureOn && signatureUuid.isNotBlank()
    /**
     * Kept across init calls so that a resize carries the typed caption into the rebuilt field.
     */
    private var nameField: net.minecraft.client.gui.components.EditBox? = null
    private var frameW = 0f
    private var frameH = 0f

    /** 弹窗布局（每次 init 同步刷新，点击/渲染共用）。 */
    private var dialogW = 0
    private var dialogH = 0
    private var dialogX = 0
    private var dialogY = 0
    /**
     * Left edge shared by the photo and the caption field, centred inside the dialog.
     */
    private var photoLeft = 0

    override fun init() {
        super.init()
        // Frame width is the smaller of 420 and the screen width minus 80, and of the leftover
        // height scaled by 640/360, with a floor of 160. Example: on 854x480, maxByWidth = 420 and
        // maxByHeight = 350*640/360 = 622, so frameW = 420.
        val maxByWidth = min(420, width - 80)
        val maxByHeight = (height - 130) * 640 / 360
        frameW = min(maxByWidth, maxByHeight).coerceAtLeast(160).toFloat()
        frameH = PhotoFrame.heightForWidth(frameW)
        // 按钮行总宽：签名 + 位置占 52，另有发送 / 留存 / 放弃 / 编辑
        val buttonRowW = 52 + BUTTON_W * 3 + BUTTON_GAP_X * 3 + EDIT_BTN
        // 弹窗两侧额外边距，让按钮行在弹窗内水平居中
        dialogW = max(frameW.toInt() + DIALOG_SIDE_PAD * 2, buttonRowW + DIALOG_SIDE_PAD * 2)
        // Stacks title 26, frame, gap 10, caption 18, gap 10, buttons 16 and bottom pad 10, so
        // dialogH = frameH + 90, truncated. With the 420 frame, dialogW = max(460, 326 + 40) =
        // 460.
        dialogH = (TITLE_BLOCK_H + frameH + NAME_GAP + NAME_H + BUTTON_GAP + BUTTON_H + DIALOG_BOTTOM_PAD).toInt()
        // Centres the dialog; the button row is centred on width / 2 separately and so lines up
        // with it.
        dialogX = (width - dialogW) / 2
        dialogY = (height - dialogH) / 2
        photoLeft = dialogX + (dialogW - frameW.toInt()) / 2

        // 照片附言输入框
        val nameTop = (dialogY + TITLE_BLOCK_H + frameH + NAME_GAP).toInt()
        val field = EditBox(font, photoLeft, nameTop, frameW.toInt(), NAME_H, Component.literal(""))
        field.setMaxLength(MAX_NAME_LENGTH)
        // Reuses the old field's text on re-init and uses initialName only on the first build.
        field.value = nameField?.value ?: initialName
        field.setHint(Component.translatable("cobblemarket.photo.name_hint"))
        // A re-init during an upload keeps the new field locked.
        field.setEditable(!sending)
        nameField = field
        addRenderableWidget(field)
        // Starts with nothing focused; mouseClicked focuses the field only when it is clicked.
        setFocused(null)
        // Asks for the tip totals on every init; render reads them with get and draws nothing
        // while get returns null or an empty result.
        albumTipsHash?.let { com.braronix.cobblemarket.client.PhotoTipTotals.request(it) }
    }

    override fun renderBackground(graphics: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        // 不填充全屏不透明底，由下面半透明 dim 控制
    }

    override fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partial: Float) {
        // The dim mask is drawn first, then the dialog, so everything after layers on top in call
        // order.
        drawScreenDimMask(graphics, width, height)
        // 弹窗背景
        drawNineSlice(graphics, DIALOG_BACKGROUND_TEXTURE, dialogX, dialogY, dialogW, dialogH, 0, 40)

        // 标题（居中）+ 相册模式右上角拍摄时间
        val title = if (albumEntryId != null) Component.translatable("cobblemarket.chat.photo_link")
        else Component.translatable("cobblemarket.photo.confirm_title")
        graphics.drawCenteredString(font, title.withStyle(ChatFormatting.GOLD),
            width / 2, dialogY + 8, 0xFFFFFF)
        if (albumEntryId != null) {
            val time = Component.translatable(
                "cobblemarket.photo.captured_at",
                com.braronix.cobblemarket.client.PhotoGallery.formatCapturedAt(capturedAt))
            // Right-aligned so the time text ends at the right side padding, on the title's
            // baseline.
            graphics.drawString(font, time,
                dialogX + dialogW - DIALOG_SIDE_PAD - font.width(time), dialogY + 8, 0xAAAAAA)
            val hash = albumTipsHash
            if (hash != null) {
                val totals = com.braronix.cobblemarket.client.PhotoTipTotals.get(hash)
                // Totals appear only in album mode and only when non-empty, on the left of the
                // title row.
                if (totals != null && !totals.isEmpty) drawTipTotals(graphics, totals)
            }
        }

        // 照片 + 签名/坐标水印
        val photoX = photoLeft.toFloat()
        val photoY = (dialogY + TITLE_BLOCK_H).toFloat()
        // The photo is drawn just below the title block, at the same left edge as the caption
        // field.
        PhotoFrame.draw(graphics, photoX, photoY, frameW, texture, texW, texH)
        if (signatureOn) PhotoFrame.drawSignature(graphics, photoX, photoY, frameW, signatureName)
        // The location watermark needs both the toggle and recorded coordinates; a null location
        // draws nothing even when the toggle is on.
        if (shareLocation) captureLocation?.let { (x, y, z) ->
            PhotoFrame.drawLocation(graphics, photoX, photoY, frameW, x, y, z)
        }

        // Draws the caption EditBox. The buttons below are painted by hand rather than added as
        // widgets, and mouseClicked hit-tests them.
        super.render(graphics, mouseX, mouseY, partial)

        // 底部三个按钮（在控件下方）
        val (sendX, sendY) = sendButtonOrigin()
        val (saveX, saveY) = saveButtonOrigin()
        val (abandonX, abandonY) = abandonButtonOrigin()
        drawSignatureButton(graphics, mouseX, mouseY)
        drawLocationButton(graphics, mouseX, mouseY)
        // Send is enabled only when idle and when both photoEnabled and photoCaptureEnabled are
        // true.
        drawDialogButton(graphics, sendX, sendY, Component.translatable("cobblemarket.photo.send"),
            mouseX, mouseY, enabled = !sending && com.braronix.cobblemarket.client.MarketStateCache.photoEnabled
                && com.braronix.cobblemarket.client.MarketStateCache.photoCaptureEnabled)
        drawDialogButton(graphics, saveX, saveY,
            Component.translatable(if (albumEntryId != null) "cobblemarket.photo.save_changes"
                else "cobblemarket.photo.save_gallery"),
            mouseX, mouseY, enabled = !sending && (albumEntryId != null || !savedToGallery))
        drawDialogButton(graphics, abandonX, abandonY,
            Component.translatable("cobblemarket.photo.cancel"),
            mouseX, mouseY, enabled = !sending)
        drawEditButton(graphics, mouseX, mouseY)

        // 发送按钮说明（照片功能/拍照未启用）
        if (!sending && (!com.braronix.cobblemarket.client.MarketStateCache.photoEnabled
                || !com.braronix.cobblemarket.client.MarketStateCache.photoCaptureEnabled)) {
            // When both flags are off, the capture-disabled message wins; trySend uses the same
            // precedence.
            val tipKey = if (!com.braronix.cobblemarket.client.MarketStateCache.photoCaptureEnabled)
                "cobblemarket.photo.capture_disabled" else "cobblemarket.photo.disabled"
            // The explanation appears only while the pointer is over the send button.
            if (mouseX in sendX until sendX + BUTTON_W && mouseY in sendY until sendY + BUTTON_H) {
                drawTip(graphics, Component.translatable(tipKey), mouseX, mouseY)
            }
        }

        if (sending) {
            // The sending notice sits one pixel below the caption field, in the gap above the
            // buttons.
            graphics.drawCenteredString(font, Component.translatable("cobblemarket.photo.sending"),
                width / 2, nameFieldBottom() + 1, 0xAAAAAA)
        }
    }

    /**
     * Uses the same formula as nameTop in init, plus the field height.
     */
    private fun nameFieldBottom() = (dialogY + TITLE_BLOCK_H + frameH + NAME_GAP).toInt() + NAME_H

    /** 标题同行左侧：照片打赏总额。 */
    private fun drawTipTotals(graphics: GuiGraphics, totals: com.braronix.cobblemarket.client.PhotoTipTotals.Totals) {
        // Draws left to right: each drawn part advances x by its width plus TIPS_GAP, using the
        // width returned by drawAmountWithUnit. An amount of zero is skipped, so with zero primary
        // the points follow the label directly.
        var x = dialogX + DIALOG_SIDE_PAD
        val y = dialogY + 8
        val label = Component.translatable("cobblemarket.photo.tips_total")
        graphics.drawString(font, label, x, y, 0xAAAAAA)
        x += font.width(label) + TIPS_GAP
        if (totals.primary > 0L) {
            x += drawAmountWithUnit(graphics, font, formatBalanceLong(totals.primary), false, x, y, 0xFFAA00) + TIPS_GAP
        }
        if (totals.points > 0L) {
            drawAmountWithUnit(graphics, font, formatBalanceLong(totals.points), true, x, y, 0xFFAA00)
        }
    }

    private fun drawDialogButton(graphics: GuiGraphics, x: Int, y: Int, label: Component, mouseX: Int, mouseY: Int, enabled: Boolean) {
        // A disabled button never shows the hover row, even when the pointer is over it.
        val hovered = enabled && mouseX in x until x + BUTTON_W && mouseY in y until y + BUTTON_H
        drawNineSlice(graphics, BUTTON_TEXTURE, x, y, BUTTON_W, BUTTON_H, if (hovered) 1 else 0, 120)
        // Centres 8px-tall text vertically: (16 - 8) / 2 = 4px below the button top.
        graphics.drawCenteredString(font, label, x + BUTTON_W / 2, y + (BUTTON_H - 8) / 2,
            if (enabled) 0xFFFFFF else 0xAAAAAA)
    }

    /**
     * The row is bottom-anchored: its top is dialogY + dialogH - 10 - 16.
     */
    private fun buttonRowY() = dialogY + dialogH - DIALOG_BOTTOM_PAD - BUTTON_H
    private fun buttonFleetStartX(): Int {
        // Must match buttonRowW in init: 52 + 240 + 12 + 22 = 326. On an 854-wide screen the row
        // starts at 427 - 163 = 264.
        val totalW = 52 + BUTTON_W * 3 + BUTTON_GAP_X * 3 + EDIT_BTN
        return width / 2 - totalW / 2
    }
    /** 签名图标按钮在"签名 / 位置 / 发送 / 留存 / 放弃 / 编辑"整行左缘，前 52px 留给签名+位置。 */
    private fun signatureButtonOrigin() = buttonFleetStartX() to (buttonRowY() - (LOCATION_BTN - BUTTON_H) / 2)
    /** 位置图标按钮在签名按钮右侧紧邻，整组 [签名 位置 发送 留存 放弃 编辑] 居中。 */
    private fun locationButtonOrigin() = (buttonFleetStartX() + LOCATION_BTN + BUTTON_GAP_X) to (buttonRowY() - (LOCATION_BTN - BUTTON_H) / 2)
    /** 发送放左，留存居中，放弃放右（与 Esc 收起功能一致）。 */
    private fun sendButtonOrigin() = (buttonFleetStartX() + 52) to buttonRowY()
    /**
     * Each text button follows the previous one by 80 + 4 = 84px.
     */
    private fun saveButtonOrigin() = (sendButtonOrigin().first + BUTTON_W + BUTTON_GAP_X) to buttonRowY()
    private fun abandonButtonOrigin() = (sendButtonOrigin().first + BUTTON_W * 2 + BUTTON_GAP_X * 2) to buttonRowY()
    /** 编辑图标按钮紧跟在"放弃"右侧。 */
    private fun editButtonOrigin() = (sendButtonOrigin().first + BUTTON_W * 3 + BUTTON_GAP_X * 3) to (buttonRowY() - (LOCATION_BTN - BUTTON_H) / 2)

    private fun drawEditButton(graphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        val (bx, by) = editButtonOrigin()
        val lockReason = editLockedReason()
        // Hover is tracked even when editing is locked, so the tooltip can explain why.
        val hovered = !sending && mouseX in bx until bx + EDIT_BTN && mouseY in by until by + EDIT_BTN
        drawNineSlice(graphics, BUTTON_TEXTURE, bx, by, EDIT_BTN, EDIT_BTN, if (hovered) 1 else 0, 120)
        val iconSize = 18
        // Scales the 48px icon texture down to 18px (factor 0.375), centred with a 2px inset.
        val scale = iconSize.toFloat() / EDIT_ICON_TEX
        graphics.pose().pushPose()
        graphics.pose().translate(
            bx + (EDIT_BTN - iconSize) / 2.0,
            by + (EDIT_BTN - iconSize) / 2.0, 0.0)
        graphics.pose().scale(scale, scale, 1f)
        graphics.blit(EDIT_ICON, 0, 0, 0f, 0f, EDIT_ICON_TEX, EDIT_ICON_TEX, EDIT_ICON_TEX, EDIT_ICON_TEX)
        graphics.pose().popPose()
        // 锁定时叠半透明灰
        if (lockReason != null) {
            // Semi-transparent black over the button marks the locked state.
            graphics.fill(bx, by, bx + EDIT_BTN, by + EDIT_BTN, 0x66000000)
        }
        if (hovered) {
            val tipKey = lockReason ?: "cobblemarket.photo.edit_tip"
            // preferRight keeps this tip from extending left over the buttons; drawTip flips it
            // left if it would overflow the screen.
            drawTip(graphics, Component.translatable(tipKey), mouseX, mouseY, preferRight = true)
        }
    }

    /** 签名属于其他玩家时禁止编辑。 */
    private fun editLockedReason(): String? {
        // An unsigned photo is always editable. A missing player gives a null uuid, which counts
        // as someone else's signature.
        if (signatureUuid.isBlank()) return null
        val myUuid = minecraft?.player?.uuid?.toString()
        return if (signatureUuid != myUuid) "cobblemarket.photo.edit_locked" else null
    }

    /** 签名开关的锁定原因：无签名、签名非本人，或照片已有打赏。 */
    private fun signatureLockedReason(): String? {
        // Checks run in a fixed order: no signer, then another player's signature, then tips. The
        // tip lock applies only in album mode, where the hash exists.
        if (signatureUuid.isBlank()) return "cobblemarket.photo.signature_none"
        val myUuid = minecraft?.player?.uuid?.toString()
        if (signatureUuid != myUuid) return "cobblemarket.photo.signature_locked_hint"
        val hash = albumTipsHash ?: return null
        val totals = com.braronix.cobblemarket.client.PhotoTipTotals.get(hash)
        return if (totals != null && !totals.isEmpty) "cobblemarket.photo.signature_locked" else null
    }

    /**
     * Shared by drawing and clicking, so the greyed look and the refusal to toggle always agree.
     */
    private fun signatureLocked(): Boolean = signatureLockedReason() != null

    private fun drawSignatureButton(graphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        val (bx, by) = signatureButtonOrigin()
        val lockReason = signatureLockedReason()
        val hovered = !sending && mouseX in bx until bx + LOCATION_BTN && mouseY in by until by + LOCATION_BTN
        // Texture row 2 marks the on state and takes priority over the hover row.
        val rowState = when {
            signatureOn -> 2
            hovered -> 1
            else -> 0
        }
        drawNineSlice(graphics, BUTTON_TEXTURE, bx, by, LOCATION_BTN, LOCATION_BTN, rowState, 120)
        // A blank or malformed uuid fails to parse, so the button frame is drawn without a head
        // icon.
        val headUuid = runCatching { java.util.UUID.fromString(signatureUuid) }.getOrNull()
        if (headUuid != null) {
            val stack = com.braronix.cobblemarket.client.SignedHeadItems.get(headUuid, signatureName)
            val iconSize = 18
            val offset = (LOCATION_BTN - iconSize) / 2
            graphics.pose().pushPose()
            graphics.pose().translate((bx + offset).toDouble(), (by + offset).toDouble(), 0.0)
            // Items render at 16px, so 18/16 = 1.125 brings the head to the 18px icon size.
            graphics.pose().scale(iconSize / 16f, iconSize / 16f, 1f)
            graphics.renderItem(stack, 0, 0)
            graphics.pose().popPose()
        }
        // 未封存 / 锁定时叠半透明灰
        if (!signatureOn || lockReason != null) {
            graphics.fill(bx, by, bx + LOCATION_BTN, by + LOCATION_BTN, 0x66000000)
        }
        if (hovered) {
            val tipKey = lockReason ?: "cobblemarket.photo.signature_hint"
            drawTip(graphics, Component.translatable(tipKey), mouseX, mouseY)
        }
    }

    private fun drawLocationButton(graphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        val (bx, by) = locationButtonOrigin()
        val hovered = !sending && mouseX in bx until bx + LOCATION_BTN && mouseY in by until by + LOCATION_BTN
        // Same row scheme as the signature button: on beats hover.
        val rowState = when {
            shareLocation -> 2
            hovered -> 1
            else -> 0
        }
        drawNineSlice(graphics, BUTTON_TEXTURE, bx, by, LOCATION_BTN, LOCATION_BTN, rowState, 120)
        val iconSize = 18
        val scale = iconSize.toFloat() / LOCATION_ICON_TEX
        graphics.pose().pushPose()
        graphics.pose().translate(
            (bx + (LOCATION_BTN - iconSize) / 2).toDouble(),
            (by + (LOCATION_BTN - iconSize) / 2).toDouble(), 0.0)
        graphics.pose().scale(scale, scale, 1f)
        graphics.blit(LOCATION_ICON, 0, 0, 0f, 0f, LOCATION_ICON_TEX, LOCATION_ICON_TEX, LOCATION_ICON_TEX, LOCATION_ICON_TEX)
        graphics.pose().popPose()
        if (hovered) {
            val coords = captureLocation
            // The hover tip shows the capture coordinates, or a dash when none were recorded.
            val text = if (coords == null) Component.literal("—")
            else Component.literal("X: ${coords.first}  Y: ${coords.second}  Z: ${coords.third}")
            drawTip(graphics, text, mouseX, mouseY)
        }
    }

    private fun drawTip(graphics: GuiGraphics, text: Component, mouseX: Int, mouseY: Int, preferRight: Boolean = false) {
        val pad = 4
        val w = font.width(text) + pad * 2
        val h = font.lineHeight + pad * 2
        // By default the box ends at the pointer, e.g. mouseX 100 with a 60px text gives w = 68
        // and x = 32. preferRight places it 12px right of the pointer and flips it left on
        // overflow. Both cases are clamped to a 4px margin.
        var x = if (preferRight) mouseX + 12 else mouseX - w
        if (preferRight && x + w > width - 4) x = mouseX - 12 - w
        if (x < 4) x = 4
        var y = mouseY + 12
        // Placed 12px below the pointer, or above it when it would cross the bottom margin.
        if (y + h > height - 4) y = mouseY - 12 - h
        if (y < 4) y = 4
        graphics.pose().pushPose()
        // Lifts the tip in depth so it covers items and icons drawn earlier in the frame.
        graphics.pose().translate(0.0, 0.0, 400.0)
        graphics.fill(x, y, x + w, y + h, 0xF0101010.toInt())
        drawNineSlice(graphics, ROW_BACKGROUND_TEXTURE, x, y, w, h, 1, 120)
        graphics.drawString(font, text, x + pad, y + pad, 0xFFFFFF)
        graphics.pose().popPose()
    }

    private fun trySend() {
        // Gates the upload: when a feature flag is off, it shows a red chat message and a fail
        // sound instead of sending.
        if (sending) return
        if (!com.braronix.cobblemarket.client.MarketStateCache.photoEnabled
            || !com.braronix.cobblemarket.client.MarketStateCache.photoCaptureEnabled) {
            val msgKey = if (!com.braronix.cobblemarket.client.MarketStateCache.photoCaptureEnabled)
                "cobblemarket.photo.capture_disabled" else "cobblemarket.photo.disabled"
            minecraft?.player?.displayClientMessage(
                Component.translatable(msgKey).withStyle(ChatFormatting.RED), false
            )
            com.braronix.cobblemarket.client.playFailSound()
            return
        }
        send()
    }

    private fun send() {
        if (sending) return
        // Stores the photo in the album before uploading, so it is kept even if the upload fails
        // or times out.
        autoSaveToGallery()
        com.braronix.cobblemarket.client.playButtonClickSound()
        sending = true
        sendStartedAt = System.currentTimeMillis()
        nameField?.setEditable(false)
        // Location is sent only when the toggle is on and coordinates exist; otherwise the
        // coordinate fields carry 0.
        val sendLoc = shareLocation && captureLocation != null
        com.braronix.cobblemarket.platform.sendToServer(
            com.braronix.cobblemarket.network.UploadPhotoPayload(
                bytes = photoBytes,
                name = nameField?.value ?: "",
                locationEnabled = sendLoc,
                x = captureLocation?.first ?: 0,
                y = captureLocation?.second ?: 0,
                z = captureLocation?.third ?: 0,
                signatureUuid = if (signatureOn) signatureUuid else "",
            )
        )
    }

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // Only left clicks while idle reach the hand-drawn buttons. Targets are checked in order
        // edit, signature, location, send, save, abandon, and the first hit consumes the click.
        if (button == 0 && !sending) {
            // 编辑图标点击拦截（签名属于其他玩家时锁定）
            val (ex, ey) = editButtonOrigin()
            if (mouseX >= ex && mouseX < ex + LOCATION_BTN && mouseY >= ey && mouseY < ey + LOCATION_BTN) {
                val locked = editLockedReason()
                if (locked != null) {
                    com.braronix.cobblemarket.client.playFailSound()
                    minecraft?.player?.displayClientMessage(
                        Component.translatable(locked).withStyle(ChatFormatting.RED), false)
                } else openEditor()
                return true
            }
            // 签名切换：无签名、非本人签名或已有打赏时不可切换
            val (sgx, sgy) = signatureButtonOrigin()
            if (mouseX >= sgx && mouseX < sgx + LOCATION_BTN && mouseY >= sgy && mouseY < sgy + LOCATION_BTN) {
                val lock = signatureLockedReason()
                if (lock != null) {
                    com.braronix.cobblemarket.client.playFailSound()
                    minecraft?.player?.displayClientMessage(
                        Component.translatable(lock).withStyle(ChatFormatting.RED), false)
                } else {
                    signatureOn = !signatureOn
                    com.braronix.cobblemarket.client.playButtonClickSound()
                }
                return true
            }
            // 位置开关
            val (lx, ly) = locationButtonOrigin()
            if (mouseX >= lx && mouseX < lx + LOCATION_BTN && mouseY >= ly && mouseY < ly + LOCATION_BTN) {
                // Location has no lock, and toggling it without coordinates has no effect on the
                // upload, because send checks for coordinates.
                shareLocation = !shareLocation
                com.braronix.cobblemarket.client.playButtonClickSound()
                return true
            }
            // 三个按钮
            val (sx, sy) = sendButtonOrigin()
            if (mouseX >= sx && mouseX < sx + BUTTON_W && mouseY >= sy && mouseY < sy + BUTTON_H) {
                trySend()
                return true
            }
            val (svx, svy) = saveButtonOrigin()
            if (mouseX >= svx && mouseX < svx + BUTTON_W && mouseY >= svy && mouseY < svy + BUTTON_H) {
                // In album mode the middle button updates the existing entry; otherwise it adds a
                // new album entry.
                if (albumEntryId != null) saveAlbumChanges() else saveToGallery()
                return true
            }
            val (ax, ay) = abandonButtonOrigin()
            if (mouseX >= ax && mouseX < ax + BUTTON_W && mouseY >= ay && mouseY < ay + BUTTON_H) {
                com.braronix.cobblemarket.client.playButtonClickSound()
                onClose()
                return true
            }
        }
        // Read before passing the click on; any click outside the field then clears focus on both
        // the field and the screen.
        val onField = nameField?.isMouseOver(mouseX, mouseY) == true
        super.mouseClicked(mouseX, mouseY, button)
        // 用 isMouseOver 显式管焦点：点输入框聚焦，点弹窗其它区域失焦。
        if (!onField) {
            nameField?.isFocused = false
            setFocused(null)
        }
        // Always consumes the click, so nothing reaches whatever lies behind the dialog.
        return true
    }

    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        // GLFW key 256 is Escape. During an upload it is swallowed without closing.
        if (keyCode == 256) {
            // ESC 收起（不发送也不存相册）
            if (!sending) {
                com.braronix.cobblemarket.client.CloseAnimation.playCloseSound()
                onClose()
            }
            return true
        }
        return when (keyCode) {
            // Enter (257) and keypad Enter (335) send even while the caption field has focus,
            // since this check runs before super.
            257, 335 -> { trySend(); true }
            else -> super.keyPressed(keyCode, scanCode, modifiers)
        }
    }

    private fun openEditor() {
        if (sending) return
        if (editLockedReason() != null) return
        val mc = minecraft ?: return
        // 优先复制已上传纹理的 native buffer，失败时再从 PNG 解码
        val texObj = mc.textureManager.getTexture(texture)
        val native = (texObj as? net.minecraft.client.renderer.texture.DynamicTexture)?.pixels
            ?.let { runCatching {
                NativeImage(it.width, it.height, false).also { dup -> dup.copyFrom(it) }
            }.getOrNull() }
            ?: com.braronix.cobblemarket.client.PhotoImageCodec.decode(photoBytes)
                ?.let { com.braronix.cobblemarket.client.PhotoImageCodec.toNativeImage(it) }
        if (native == null) {
            mc.player?.displayClientMessage(
                Component.translatable("cobblemarket.photo.load_failed").withStyle(ChatFormatting.RED), false)
            com.braronix.cobblemarket.client.playFailSound()
            return
        }
        com.braronix.cobblemarket.client.playButtonClickSound()
        // Passes the current caption, toggles and album id, so the editor starts from exactly what
        // this dialog shows.
        mc.setScreen(PhotoEditScreen(
            sourceImage = native,
            originalBytes = photoBytes,
            captureLocation = captureLocation,
            capturedAt = capturedAt,
            initialName = nameField?.value ?: "",
            initialShareLocation = shareLocation,
            albumEntryId = albumEntryId,
            signatureUuid = signatureUuid,
            signatureName = signatureName,
            initialSignatureOn = signatureOn,
        ))
    }

    /** 发送前自动把新照片存入本地相册（仅非相册编辑模式且尚未存过时）。 */
    private fun autoSaveToGallery() {
        // Runs at most once, and only for new photos. A failed save shows a red message, but the
        // upload still goes ahead.
        if (albumEntryId != null || savedToGallery || autoSavedToGallery) return
        val sendLoc = shareLocation && captureLocation != null
        val saved = com.braronix.cobblemarket.client.PhotoGallery.save(
            bytes = photoBytes,
            name = nameField?.value ?: "",
            width = texW,
            height = texH,
            capturedAt = capturedAt,
            coords = captureLocation,
            shareLocation = sendLoc,
            signatureOn = signatureOn,
            signatureUuid = signatureUuid,
            signatureName = signatureName,
        )
        if (saved != null) autoSavedToGallery = true
        else minecraft?.player?.displayClientMessage(
            Component.translatable("cobblemarket.photo.save_failed").withStyle(ChatFormatting.RED), false)
    }

    private fun saveToGallery() {
        if (sending || savedToGallery) return
        val mc = minecraft ?: return
        // The photo is already stored by the auto-save, so this only records the explicit save and
        // reports success without writing again.
        if (autoSavedToGallery) {
            com.braronix.cobblemarket.client.playButtonClickSound()
            savedToGallery = true
            mc.player?.displayClientMessage(
                Component.translatable("cobblemarket.photo.stored").withStyle(ChatFormatting.GREEN), false)
            com.braronix.cobblemarket.client.CobbleMarketClient.playResultSound(true)
            return
        }
        com.braronix.cobblemarket.client.playButtonClickSound()
        val sendLoc = shareLocation && captureLocation != null
        val entry = com.braronix.cobblemarket.client.PhotoGallery.save(
            bytes = photoBytes,
            name = nameField?.value ?: "",
            width = texW,
            height = texH,
            capturedAt = capturedAt,
            coords = captureLocation,
            shareLocation = sendLoc,
            signatureOn = signatureOn,
            signatureUuid = signatureUuid,
            signatureName = signatureName,
        )
        // A null result from PhotoGallery.save means nothing was stored; savedToGallery stays
        // false, so the player can retry.
        if (entry == null) {
            mc.player?.displayClientMessage(
                Component.translatable("cobblemarket.photo.save_failed").withStyle(ChatFormatting.RED), false)
            com.braronix.cobblemarket.client.playFailSound()
        } else {
            savedToGallery = true
            mc.player?.displayClientMessage(
                Component.translatable("cobblemarket.photo.stored").withStyle(ChatFormatting.GREEN), false)
            com.braronix.cobblemarket.client.CobbleMarketClient.playResultSound(true)
        }
    }

    /**
     * 保存对已有相册条目的修改（裁剪/附言/快摄位置/签名），原地更新而非新增。
     * 与原条目完全一致时不落盘，直接返回。
     */
    private fun saveAlbumChanges() {
        if (sending) return
        val id = albumEntryId ?: return
        val mc = minecraft ?: return
        val newName = nameField?.value ?: ""
        val sendLoc = shareLocation && captureLocation != null
        com.braronix.cobblemarket.client.playButtonClickSound()
        // An entry identical to the current state is left untouched, and no message is shown
        // beyond the click sound.
        if (com.braronix.cobblemarket.client.PhotoGallery.isUnchanged(
                id, photoBytes, newName, sendLoc, texW, texH, signatureOn)) return
        val ok = com.braronix.cobblemarket.client.PhotoGallery.update(
            id, photoBytes, newName, sendLoc, texW, texH, signatureOn)
        if (!ok) {
            mc.player?.displayClientMessage(
                Component.translatable("cobblemarket.photo.save_failed").withStyle(ChatFormatting.RED), false)
            com.braronix.cobblemarket.client.playFailSound()
        } else {
            mc.player?.displayClientMessage(
                Component.translatable("cobblemarket.photo.saved_changes").withStyle(ChatFormatting.GREEN), false)
            com.braronix.cobblemarket.client.CobbleMarketClient.playResultSound(true)
        }
    }

    /**
     * 收到市场结果后回显消息。
     * - 失败：保持窗口打开，恢复按钮与输入框。
     * - 成功：关闭窗口；相册编辑模式返回相册，否则回秒显浏览器。
     */
    fun onMarketResult(payload: com.braronix.cobblemarket.network.MarketResultPayload) {
        // Echoes the server message, green on success and red otherwise.
        minecraft?.player?.displayClientMessage(
            payload.message.copy().withStyle(if (payload.success) ChatFormatting.GREEN else ChatFormatting.RED), false
        )
        if (payload.success) {
            closeAfterSuccessfulShare()
        } else {
            // On failure the dialog stays open and unlocks, so the player can retry or save.
            sending = false
            nameField?.setEditable(true)
        }
    }

    override fun tick() {
        super.tick()
        // After 5000 ms without a result the dialog unlocks; no message is shown.
        if (sending && System.currentTimeMillis() - sendStartedAt > 5000L) {
            // 超时未收到服务端结果：恢复按钮，避免用户被永久锁住
            sending = false
            nameField?.setEditable(true)
        }
    }

    /** 非相册模式的关闭出口：回到秒显浏览器；非单击模式且热键已松开时立即请求关闭。 */
    private fun returnToQuickShowcase() {
        val mc = minecraft ?: return
        // Opens the showcase in its instant-drop mode. When press-once mode is off and the hotkey
        // is no longer held, it asks the showcase to close at once, returning to the game.
        val newScreen = com.braronix.cobblemarket.screen.QuickShowcaseScreen(instantDrop = true)
        mc.setScreen(newScreen)
        // 若用户已松开热键，立刻关掉回到游戏
        if (!com.braronix.cobblemarket.client.ClientConfig.quickShowcasePressOnce
            && !com.braronix.cobblemarket.client.CobbleMarketClient.isQuickShowcaseKeyHeld()) {
            newScreen.requestClose()
        }
    }

    /**
     * 发送成功后的收尾出口：
     * - 相册编辑模式：回相册；
     * - 普通拍照：打开秒显浏览器并立即请求关闭。
     */
    private fun closeAfterSuccessfulShare() {
        val mc = minecraft ?: return
        // Album edits return to the gallery. New photos open the showcase and always request its
        // close right away, whatever the hotkey state.
        if (albumEntryId != null) {
            mc.setScreen(PhotoGalleryScreen())
            return
        }
        val newScreen = com.braronix.cobblemarket.screen.QuickShowcaseScreen(instantDrop = true)
        mc.setScreen(newScreen)
        newScreen.requestClose()
    }

    override fun onClose() {
        // Esc and Abandon both route here, so closing never falls back to a generic previous
        // screen.
        if (albumEntryId != null) { minecraft?.setScreen(PhotoGalleryScreen()); return }
        returnToQuickShowcase()
    }

    /** 屏幕关闭时释放照片纹理。 */
    override fun removed() {
        super.removed()
        // Runs whenever this screen is replaced, including by the editor. A failure during release
        // is ignored.
        runCatching { Minecraft.getInstance().textureManager.release(texture) }
    }

    /**
     * The game keeps running behind the dialog.
     */
    override fun isPauseScreen() = false

    companion object {
        /**
         * Used both for the dialog width and for the inset of the title-row texts.
         */
        private const val DIALOG_SIDE_PAD = 20
        private const val TIPS_GAP = 4
        private const val TITLE_BLOCK_H = 26  // 标题预留
        private const val NAME_GAP = 10
        private const val NAME_H = 18
        private const val BUTTON_GAP = 10
        /**
         * Width of each text button; the row-width sums in init and buttonFleetStartX depend on
         * it.
         */
        private const val BUTTON_W = 80
        private const val BUTTON_H = 16
        /** 签名/位置图标按钮边长。 */
        private const val LOCATION_BTN = 22
        /** 定位按钮图标（48×48）。 */
        private const val LOCATION_ICON_TEX = 48
        private val LOCATION_ICON = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/icon/location.png")
        /** 编辑按钮图标（48×48 PNG）。 */
        private const val EDIT_BTN = 22
        /**
         * Side length of the edit icon texture, drawn scaled down to 18px.
         */
        private const val EDIT_ICON_TEX = 48
        private val EDIT_ICON = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/icon/photo_edit.png")
        private const val BUTTON_GAP_X = 4  // 按钮间缝隙
        private const val DIALOG_BOTTOM_PAD = 10
        /**
         * Caption limit enforced by the EditBox.
         */
        private const val MAX_NAME_LENGTH = 32
        /** 发送超时：无响应即解锁，避免锁死。 */
        private const val SEND_TIMEOUT_MS = 5000L
    }
}
