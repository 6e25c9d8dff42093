package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.client.CustomCloseAnimationScreen
import com.braronix.cobblemarket.client.ItemCelebrationAnimation
import com.braronix.cobblemarket.client.PokemonCelebrationAnimation
import com.braronix.cobblemarket.client.icon.IconCryClick
import com.braronix.cobblemarket.client.icon.PreviewStateHolder
import com.braronix.cobblemarket.client.playButtonClickSound
import com.braronix.cobblemarket.client.playFailSound
import com.braronix.cobblemarket.currency.ShopEntry
import com.braronix.cobblemarket.network.BuyPointMarketEntryPayload
import com.braronix.cobblemarket.network.RemovePointMarketEntryPayload
import com.braronix.cobblemarket.network.SetShopEditingPayload
import com.braronix.cobblemarket.platform.sendToServer
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/**
 * 积分商店客户端界面。
 */
class PointsMarketScreen(private val shopId: String) : Screen(Component.empty()), CustomCloseAnimationScreen {

    private var codeField: EditBox? = null
    private var pokemonTabButton: NineSliceButton? = null
    private var itemTabButton: NineSliceButton? = null
    private var prevButton: NineSliceButton? = null
    private var nextButton: NineSliceButton? = null
    private var buyEntryButton: NineSliceButton? = null
    private var recordButton: NineSliceButton? = null
    private var backButton: NineSliceButton? = null
    private var redeemButton: NineSliceButton? = null
    private var shopHistoryButton: NineSliceButton? = null
    private var shopSearchField: EditBox? = null
    private var searchMode = false
    private var lastSearchSent = ""
    private var shopEditLocked = false
    private var resultMsg: Component? = null
    private var resultColor = 0
    private var resultUntil = 0L

    private var editSlot = -1
    private var buySlot = -1
    private var editSpeciesSyncing = false
    private var editContentScroll = 0
    private var editItemSearchSyncing = false

    // ---------- 购买对话框 ----------
    private var buySlotEntryId = ""
    private var buyCount = 1
    private var buyCountField: EditBox? = null
    private var buyConfirmButton: NineSliceButton? = null
    private var buyCancelButton: NineSliceButton? = null
    private var buyHintMsg: Component? = null
    private var buyHintUntil = 0L
    private var buyWidgetBase = 0
    private var buyCryAt = 0L
    private val buyPreviewState = PreviewStateHolder()
    private var buyIconOrigin: PokemonCelebrationAnimation.Origin? = null
    private var buyItemIconOrigin: ItemCelebrationAnimation.Origin? = null

    // ---------- 编辑对话框 ----------
    private var editHintMsg: Component? = null
    private var editSpecBase: ShopEntry? = null
    private var editEditingSlot = false


    private var editSpeciesField: EditBox? = null
    private var editLevelField: EditBox? = null
    private var editDmaxField: EditBox? = null
    private var editShinyField: EditBox? = null
    private var editItemSearchField: EditBox? = null
    private var editPriceField: EditBox? = null
    private var editStockField: EditBox? = null
    private var editCooldownField: EditBox? = null
    private var editSpeciesPrev: NineSliceButton? = null
    private var editSpeciesNext: NineSliceButton? = null
    private var editSpeciesClear: NineSliceButton? = null
    private var editItemHeldButton: NineSliceButton? = null
    private var editConfirmButton: NineSliceButton? = null
    private var editRemoveButton: NineSliceButton? = null
    private val editButtons = mutableMapOf<String, NineSliceButton>()
    // ---------- 选项选择器 ----------
    private var optionListKind: String? = null
    private var optionListScroll = 0
    private val optionListButtons = mutableListOf<NineSliceButton>()

    private fun closeEditDialog(animate: Boolean = true) {
        if (animate && editSlot >= 0) {
            startCloseAnimation(editSlot) {
                reallyCloseEditDialog()
            }
            return
        }
        reallyCloseEditDialog()
    }

    private fun reallyCloseEditDialog() {
        // The server is told editing ended only if an edit slot was actually open.
        if (editSlot >= 0) sendToServer(SetShopEditingPayload(shopId, false))
        if (searchMode) {
            // Clearing the last sent search forces the current search to be sent again.
            lastSearchSent = ""
        }
        editSlot = -1
        editSpecBase = null
        editEditingSlot = false
        editHintMsg = null
        editSpeciesField = null
        editLevelField = null
        editDmaxField = null
        editShinyField = null
        editPriceField = null
        editStockField = null
        editCooldownField = null
        editSpeciesPrev = null
        editSpeciesNext = null
        editSpeciesClear = null
        editItemSearchField = null
        editItemHeldButton = null
        editItemSearchSyncing = false
        editSpeciesSyncing = false
        editConfirmButton = null
        editRemoveButton = null
        editButtons.clear()
        optionListKind = null
        optionListButtons.clear()
        optionListScroll = 0
        resetDraft()
        // Widgets are rebuilt from scratch by init() after all edit state is reset.
        clearWidgets()
        init()
    }

    private companion object {
        const val BUY_BTN_W = 60
        const val BUY_BTN_H = 16
        const val COUNT_FIELD_W = 40
        const val BUY_COUNT_MAX_LEN = 4
    }

    private fun hideMainControls() {
        codeField?.visible = false
        redeemButton?.visible = false
        recordButton?.visible = false
        backButton?.visible = false
        buyEntryButton?.visible = false
        shopHistoryButton?.visible = false
        shopSearchField?.visible = false
        pokemonTabButton?.visible = false
        itemTabButton?.visible = false
        prevButton?.visible = false
        nextButton?.visible = false
    }

    private fun checkBuySlotStillValid() {
        if (buySlot < 0) return
        val entry = entryAt(buySlot)
        // A matching slot with a different entryId means the entry was replaced while the dialog
        // was open, so the purchase is abandoned.
        if (entry == null || entry.entryId != buySlotEntryId) {
            closeBuyDialog()
            resultMsg = Component.translatable(
                if (entry == null) "cobblemarket.points.store.err.slot_removed"
                else "cobblemarket.points.store.err.stale_entry",
            )
            // Red error text, shown for 4 seconds.
            resultColor = 0xFF6666
            resultUntil = System.currentTimeMillis() + 4000
        }
    }

    /** 商品编辑锁定/解锁（仅本商店）：锁定时置灰确认按钮并给提示，不关闭对话框。 */
    fun onShopEditLock(lockShopId: String, locked: Boolean) {
        // Locks for other shops are ignored.
        if (lockShopId != shopId) return
        // Stored even with no dialog open so a later buildBuyDialog can dim its confirm button.
        shopEditLocked = locked
        if (buySlot < 0) return
        buyConfirmButton?.setDimmed(locked)
        if (locked) {
            buyHintMsg = Component.translatable("cobblemarket.points.store.err.shop_being_edited")
            buyHintUntil = System.currentTimeMillis() + 2500
        } else {
            buyHintMsg = null
        }
    }

    private fun openBuyDialog(slot: Int) {
        entryAt(slot) ?: return
        playButtonClickSound()
        buySlot = slot
        startDialogAnim(slot)
        buyCount = 1
        // The entry id is captured at open time and sent with the purchase so a changed slot can
        // be detected.
        buySlotEntryId = entryAt(slot)?.entryId ?: ""
        buyHintMsg = null
        editContentScroll = 0
        hideMainControls()
        buildBuyDialog()
        // The cry is delayed 400 ms after opening.
        buyCryAt = System.currentTimeMillis() + 400
    }

    private fun closeBuyDialog(animate: Boolean = true) {
        if (animate && buySlot >= 0) {
            startCloseAnimation(buySlot) { reallyCloseBuyDialog() }
            return
        }
        reallyCloseBuyDialog()
    }

    private fun reallyCloseBuyDialog() {
        buySlot = -1
        buySlotEntryId = ""
        buyCount = 1
        buyHintMsg = null
        buyCountField = null
        buyConfirmButton = null
        buyCancelButton = null
        buyWidgetBase = 0
        clearWidgets()
        init()
    }

    /** 购买对话框控件：标记基线后只增界面不改状态。 */
    private fun buildBuyDialog() {
        val entry = entryAt(buySlot) ?: return
        // Dialog widgets are appended after index buyWidgetBase, so a rebuild first drops
        // everything from that index on; otherwise repeated builds would stack duplicate fields
        // and buttons.
        if (buyWidgetBase in 0 until children().size) {
            children().drop(buyWidgetBase).toList().forEach { removeWidget(it) }
        }
        buyWidgetBase = children().size

        addRenderableOnly(BuyDialogRenderable())

        if (entry.kind != "pokemon" && !isClaimShop() && !isCooldownEntry(entry)) {
            val field = EditBox(font, buyCountX(), editPriceRowY(), COUNT_FIELD_W, 16, Component.literal(""))
            // At most 4 digits, so the count is at most 9999 and toIntOrNull cannot overflow.
            field.setFilter { it.length <= BUY_COUNT_MAX_LEN && it.all(Char::isDigit) }
            field.value = "1"
            // Empty or unparsable text gives 0, which confirmBuy rejects as a bad count rather
            // than buying.
            field.setResponder { buyCount = it.trim().toIntOrNull() ?: 0 }
            buyCountField = field
            addWidget(field)
            addRenderableWidget(field)
        } else {
            // Pokémon, claim-shop and cooldown entries get no count field and always buy exactly
            // one.
            buyCount = 1
        }

        val row = editButtonRowY()
        if (!isClaimShop()) {
            // Claim shops get no confirm button, only cancel.
            val confirm = NineSliceButton(
                editDialogX() + editDialogW() - 10 - BUY_BTN_W * 2 - 4, row, BUY_BTN_W, BUY_BTN_H,
                Component.translatable("cobblemarket.points.store.buy_confirm"), { confirmBuy() },
            )
            addRenderableWidget(confirm)
            buyConfirmButton = confirm
            // Applies a lock received before this dialog was built.
            buyConfirmButton?.setDimmed(shopEditLocked)
        }
        val cancel = NineSliceButton(
            editDialogX() + editDialogW() - 10 - BUY_BTN_W, row, BUY_BTN_W, BUY_BTN_H,
            Component.translatable("cobblemarket.points.store.buy_cancel"),
            { closeBuyDialog() },
        )
        addRenderableWidget(cancel)
        buyCancelButton = cancel
    }

    /** 清除当前槽位。 */
    private fun removeFromEditDialog() {
        if (editSlot < 0) return
        sendToServer(RemovePointMarketEntryPayload(editSlot, currentKind(), shopId))
        // Closes immediately, without the close animation.
        closeEditDialog(false)
    }

    private fun handleBuyDialogClick(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // Focus is read before super.mouseClicked, which may change it; a click outside the
        // focused count field then clears focus.
        val countInputFocused = buyCountField?.let { getFocused() == it } == true
        super.mouseClicked(mouseX, mouseY, button)
        if (countInputFocused && buyCountField?.isMouseOver(mouseX, mouseY) != true) setFocused(null)
        if (button == 0 && buySlot >= 0) {
            val entry = entryAt(buySlot)
            if (entry != null && entry.kind == "pokemon" && overBuyPreview(mouseX, mouseY)) {
                cellIcon(buySlot, entry).renderable?.let { IconCryClick.play(buyPreviewState.stateFor(it), it) }
            }
        }
        // Always consumes the click so it never reaches the grid behind the dialog.
        return true
    }

    private fun overBuyPreview(mouseX: Double, mouseY: Double): Boolean {
        val px = editPreviewSlotX()
        val py = editPreviewSlotY()
        val s = editPreviewSize()
        // Half-open bounds: the right and bottom edges are outside the preview.
        return mouseX >= px && mouseX < px + s && mouseY >= py && mouseY < py + s
    }

    private fun confirmBuy() {
        // Checks run lock, sold out, cooldown, count, stock; each failure keeps the dialog open.
        if (shopEditLocked) {
            buyHintMsg = Component.translatable("cobblemarket.points.store.err.shop_being_edited")
            buyHintUntil = System.currentTimeMillis() + 2500
            playFailSound()
            return
        }
        val entry = entryAt(buySlot) ?: run { closeBuyDialog(); return }
        if (entry.isSoldOut()) {
            buyHintMsg = Component.translatable("cobblemarket.points.store.err.sold_out")
            buyHintUntil = System.currentTimeMillis() + 2500
            playFailSound()
            return
        }
        // No hint is set here; only the fail sound plays.
        if (cooldownRemaining(entry) > 0L) {
            playFailSound()
            return
        }
        // Pokémon and cooldown entries ignore buyCount and always send 1.
        val qty = if (entry.kind == "pokemon" || isCooldownEntry(entry)) 1 else buyCount
        if (qty < 1) {
            buyHintMsg = Component.translatable("cobblemarket.points.store.err.bad_count")
            buyHintUntil = System.currentTimeMillis() + 2500
            playFailSound()
            return
        }
        // Only a positive stock caps the quantity; a stock of 0 or less skips this check.
        if (entry.stock > 0 && qty > entry.stock) {
            buyHintMsg = Component.translatable("cobblemarket.points.store.err.stock_not_enough")
            buyHintUntil = System.currentTimeMillis() + 2500
            playFailSound()
            return
        }
        // Origins are set before sending so the celebration animation can start from the dialog
        // icon.
        buyIconOrigin?.let { PokemonCelebrationAnimation.setPendingOrigin(it) }
        buyItemIconOrigin?.let { ItemCelebrationAnimation.setPendingOrigin(it) }
        sendToServer(
            BuyPointMarketEntryPayload(buySlot, qty, currentKind(), buySlotEntryId, shopId),
        )
        closeBuyDialog()
    }

}
