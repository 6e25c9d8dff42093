/*
 * Shows the open buy orders and every action on them. The list arrives sorted on receipt and is
 * paged; each change of state goes through refresh, which clears the widgets and runs init again
 * from fields. init checks the dialog first, then the create form, and shows the list only when
 * neither is open, so one view is on screen at a time. Results and buy-order events ask the server
 * for the list again, and each list reply re-finds the order the open dialog is about by its id,
 * closing the dialog when that order is gone.
 */
package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.client.CobbleMarketClient
import com.braronix.cobblemarket.client.ItemCandidateResolver
import com.braronix.cobblemarket.client.MarketStateCache
import com.braronix.cobblemarket.client.api.BuyOrderCreatePrefill
import com.braronix.cobblemarket.client.drawItemWithBar
import com.braronix.cobblemarket.client.iconStackOf
import com.braronix.cobblemarket.currency.CurrencyService
import com.braronix.cobblemarket.currency.MarketCurrency
import com.braronix.cobblemarket.network.AcceptPendingDeliverPayload
import com.braronix.cobblemarket.network.BuyOrderEntry
import com.braronix.cobblemarket.network.BuyOrderEventPayload
import com.braronix.cobblemarket.network.BuyOrderListDataPayload
import com.braronix.cobblemarket.network.CancelBuyOrderPayload
import com.braronix.cobblemarket.network.CreateItemBuyOrderPayload
import com.braronix.cobblemarket.network.CreatePokemonBuyOrderPayload
import com.braronix.cobblemarket.network.DeliverItemBuyOrderPayload
import com.braronix.cobblemarket.network.DeliverPokemonBuyOrderPayload
import com.braronix.cobblemarket.network.ForceCancelBuyOrderPayload
import com.braronix.cobblemarket.network.MarketResultPayload
import com.braronix.cobblemarket.network.MyPokemonListPayload
import com.braronix.cobblemarket.network.PokemonPreview
import com.braronix.cobblemarket.network.RejectPendingDeliverPayload
import com.braronix.cobblemarket.network.RequestBuyOrderListPayload
import com.braronix.cobblemarket.network.RequestMyPokemonPayload
import com.braronix.cobblemarket.platform.sendToServer
import com.braronix.cobblemarket.util.TextUtil
import net.minecraft.ChatFormatting
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

/**
 * The open buy orders in the market currency, newest first ([CreatedAtDescendingComparator]). A player
 * creates a Pokémon order ([prefill] opens that form filled in) or an item order, cancels their own,
 * delivers to another's from their Pokémon or items (the deliver dialog), and reviews a delivery waiting on
 * their order (the review dialog: accept, or reject with a reason). In [isAdminMode] each order can be
 * force-cancelled (the force-cancel dialog).
 */
class BuyOrderScreen(
    private val isAdminMode: Boolean = false,
    prefill: BuyOrderCreatePrefill? = null,
) : Screen(Component.translatable("cobblemarket.buy_order.title")) {
    /**
     * Which create form is open; NONE shows the list.
     */
    private enum class Form { NONE, POKEMON, ITEM }
    /**
     * Which dialog is open; any value but NONE takes over the whole screen.
     */
    private enum class Dialog { NONE, DELIVER, REVIEW, FORCE_CANCEL }

    /**
     * Kept sorted newest first as it arrives, so paging in init and in renderBackground uses the
     * same order.
     */
    private var orders: List<BuyOrderEntry> = emptyList()
    /**
     * Tells the empty text apart from the loading text before the first reply.
     */
    private var loaded = false
    /**
     * A zero-based page of PAGE_SIZE rows.
     */
    private var page = 0
    private var status: Component? = null
    /**
     * A prefill opens the Pokémon form at once, with its species and aspects already in fields.
     */
    private var form = if (prefill != null) Form.POKEMON else Form.NONE
    /** The create forms' values, kept across layouts. */
    private val fields = mutableMapOf(
        "species" to (prefill?.species ?: ""), "aspects" to (prefill?.formAspects?.joinToString(",") ?: ""),
        "item" to "", "count" to "", "min" to "", "max" to "",
    )
    /**
     * -1, 0 or 1, cycled by its button; the value is part of the button's translation key.
     */
    private var shinyFilter = -1
    private var dialog = Dialog.NONE
    /** The order the open dialog is about. */
    private var target: BuyOrderEntry? = null
    /**
     * The player's Pokémon, fetched only for a Pokémon delivery.
     */
    private var myPokemon: List<PokemonPreview> = emptyList()
    /**
     * Raised before each Pokémon request; replies with another id are dropped.
     */
    private var requestId = 0
    private var picked: PokemonPreview? = null
    /**
     * Prefilled from the order when a dialog opens and kept across rebuilds.
     */
    private var dialogPrice = ""
    private var dialogCount = ""
    /**
     * The rejection reason typed in the review dialog.
     */
    private var reason = ""

    private fun left() = MarketPanelBackground.left(width)

    /**
     * Runs when the screen is set; the list fills in when the reply arrives.
     */
    override fun added() = request()

    private fun request() = sendToServer(RequestBuyOrderListPayload(MarketStateCache.marketCurrency.name))

    fun onBuyOrderList(p: BuyOrderListDataPayload) {
        orders = p.entries.sortedWith(CreatedAtDescendingComparator())
        loaded = true
        // Pulls the page back inside the list, e.g. from page 3 to 0 when only 8 orders remain,
        // since (8 − 1) / 8 = 0; an empty list gives -1 / 8 = 0 in integer division.
        page = minOf(page, maxOf(0, (orders.size - 1) / PAGE_SIZE))
        // Replaced by the fresh copy of the same order, so an open dialog shows its current counts
        // and delivery.
        target = target?.let { t -> orders.firstOrNull { it.id == t.id } }
        // The order is gone, so its dialog closes.
        if (target == null) dialog = Dialog.NONE
        refresh()
    }

    /** A delivery reached one of the player's orders (or an order changed): the list is asked for again. */
    fun onBuyOrderEvent(p: BuyOrderEventPayload) = request()

    fun onMyPokemonList(p: MyPokemonListPayload) {
        // A reply to an earlier request is ignored.
        if (p.requestId != requestId) return
        myPokemon = p.pokemon
        refresh()
    }

    fun onMarketResult(p: MarketResultPayload) {
        status = p.message.copy().withStyle(if (p.success) ChatFormatting.GREEN else ChatFormatting.RED)
        CobbleMarketClient.playResultSound(p.success)
        // A placed order closes its form, which starts empty next time.
        if (p.success && form != Form.NONE) {
            form = Form.NONE
            fields.replaceAll { _, _ -> "" }
        }
        // The list is asked for again because an order's counts or state may have changed.
        request()
        // Rebuilt now so a closed form goes away without waiting for the list.
        refresh()
    }

    private fun refresh() {
        clearWidgets()
        init()
    }

    override fun init() {
        super.init()
        val x = left()
        val w = MarketPanelBackground.WIDTH
        when (dialog) {
            // Without an order the dialog cases return before anything is added.
            Dialog.DELIVER -> return initDeliverDialog(target ?: return)
            Dialog.REVIEW -> return initReviewDialog(target ?: return)
            Dialog.FORCE_CANCEL -> return initForceCancelDialog(target ?: return)
            Dialog.NONE -> {}
        }
        // Back first closes an open create form and only then leaves to the market entry screen.
        addRenderableWidget(NineSliceButton(
            x + w - 58, 12, 50, 16, Component.literal(""),
            { if (form != Form.NONE) { form = Form.NONE; refresh() } else minecraft?.setScreen(MarketEntryScreen(true)) },
            iconLeft = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/back.png"),
            tooltip = Component.translatable("cobblemarket.gui.back"),
        ))
        // The form replaces the list, but the back button stays.
        if (form != Form.NONE) return initCreateForm()
        // Create buttons are hidden in admin mode and appear only for the kinds of order that are
        // on.
        if (!isAdminMode && MarketStateCache.buyOrderPokemonEnabled) addRenderableWidget(NineSliceButton(x + 8, 30, 120, 16,
            Component.translatable("cobblemarket.buy_order.new_pokemon"), { form = Form.POKEMON; refresh() }))
        if (!isAdminMode && MarketStateCache.buyOrderItemEnabled) addRenderableWidget(NineSliceButton(x + 132, 30, 120, 16,
            Component.translatable("cobblemarket.buy_order.new_item"), { form = Form.ITEM; refresh() }))
        // Null when there is no player, and then no order counts as the player's own.
        val own = minecraft?.player?.uuid
        pageOf().forEachIndexed { i, e ->
            val y = LIST_TOP + i * ROW_H
            val bx = x + w - 72
            when {
                // In admin mode every row, one's own included, gets only the force-cancel button.
                isAdminMode -> addRenderableWidget(NineSliceButton(bx, y + 5, 64, 16, Component.translatable("cobblemarket.buy_order.force_cancel"),
                    { openDialog(Dialog.FORCE_CANCEL, e) }))
                e.buyerUuid == own -> {
                    // One's own order: a waiting delivery's review above the cancel.
                    if (e.pendingPokemon != null) addRenderableWidget(NineSliceButton(bx, y + 1, 64, 12,
                        Component.translatable("cobblemarket.buy_order.review"), { openDialog(Dialog.REVIEW, e) }))
                    addRenderableWidget(NineSliceButton(bx, y + 13, 64, 12, Component.translatable("cobblemarket.buy_order.cancel"),
                        { sendToServer(CancelBuyOrderPayload(e.id)) }))
                }
                else -> addRenderableWidget(NineSliceButton(bx, y + 5, 64, 16, Component.translatable("cobblemarket.buy_order.deliver"),
                    { openDialog(Dialog.DELIVER, e) }))
            }
        }
        if (page > 0) addRenderableWidget(NineSliceButton(x + w - 60, height - 60, 24, 16, Component.literal("<"), { page--; refresh() }))
        // The next button shows while rows remain past this page, e.g. 17 orders give three pages.
        if ((page + 1) * PAGE_SIZE < orders.size) addRenderableWidget(NineSliceButton(x + w - 32, height - 60, 24, 16, Component.literal(">"), { page++; refresh() }))
    }

    /**
     * A page past the end yields an empty list.
     */
    private fun pageOf() = orders.drop(page * PAGE_SIZE).take(PAGE_SIZE)

    /** A text field for the create form's value [key], hinted with its name. */
    private fun field(key: String, x: Int, y: Int, w: Int, digits: Boolean = false) {
        // The same key gives both the label and the hint.
        addRenderableWidget(EditBox(font, x, y, w, 16, Component.translatable("cobblemarket.buy_order.field.$key")).apply {
            setHint(Component.translatable("cobblemarket.buy_order.field.$key"))
            // Numeric fields take at most nine digits, so any value fits an Int.
            if (digits) setFilter { it.length <= 9 && it.all(Char::isDigit) }
            // Refilled from fields so that typed text survives each rebuild.
            value = fields[key] ?: ""
            setResponder { fields[key] = it }
        })
    }

    /** The create form of a Pokémon order (species, form aspects, shiny) or an item order (item, count), with the price range. */
    private fun initCreateForm() {
        val x = left() + 8
        // The Pokémon form has species, aspects and shiny; the item form has item and count; both
        // then share the price range.
        if (form == Form.POKEMON) {
            field("species", x, 34, 150)
            field("aspects", x + 154, 34, 150)
            addRenderableWidget(NineSliceButton(x, 54, 150, 16, Component.translatable("cobblemarket.buy_order.shiny.$shinyFilter"), {
                // Cycles -1, 0, 1 and back to -1.
                shinyFilter = if (shinyFilter == 1) -1 else shinyFilter + 1
                refresh()
            }))
        } else {
            field("item", x, 34, 150)
            field("count", x + 154, 34, 70, digits = true)
        }
        field("min", x, 74, 100, digits = true)
        field("max", x + 104, 74, 100, digits = true)
        addRenderableWidget(NineSliceButton(x, 96, 100, 18, Component.translatable("cobblemarket.buy_order.create"), { create() }))
    }

    /** Sends the order as the form holds it; the server checks the prices, counts and rules. */
    private fun create() {
        // Blank limits are sent as 0; the server checks the range.
        val min = fields["min"]?.toIntOrNull() ?: 0
        val max = fields["max"]?.toIntOrNull() ?: 0
        val currency = MarketStateCache.marketCurrency.name
        if (form == Form.POKEMON) {
            // Comma-separated aspects, trimmed and with blanks dropped, e.g. "alolan, , galar"
            // gives alolan and galar.
            val aspects = fields["aspects"].orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
            // The remaining arguments are fixed values here; only the species, shiny, aspects,
            // price range and currency come from the form.
            sendToServer(CreatePokemonBuyOrderPayload(fields["species"].orEmpty().trim(), shinyFilter, 0, -1, -1, -1, -1, -1, -1,
                aspects, "", "", min, max, "", currency))
        } else {
            // The first candidate the resolver finds for the typed text is used.
            val candidate = ItemCandidateResolver.resolve(fields["item"].orEmpty()).firstOrNull()
            // With no candidate the trimmed text is sent as the item id with no component spec; a
            // blank count is sent as 0.
            sendToServer(CreateItemBuyOrderPayload(candidate?.itemId ?: fields["item"].orEmpty().trim(), fields["count"]?.toIntOrNull() ?: 0,
                min, max, "", false, candidate?.componentsSpec, currency))
        }
    }

    /**
     * Every dialog opens fresh: nothing picked, no reason, the price set to the order's maximum
     * and the count to what remains, e.g. 1200 and 3.
     */
    private fun openDialog(d: Dialog, e: BuyOrderEntry) {
        dialog = d
        target = e
        picked = null
        dialogPrice = e.maxPrice.toString()
        dialogCount = e.remainingCount.toString()
        reason = ""
        // Only a Pokémon delivery needs the player's Pokémon, and the new id makes earlier replies
        // stale.
        if (d == Dialog.DELIVER && e.type == "POKEMON") sendToServer(RequestMyPokemonPayload(0, ++requestId))
        refresh()
    }

    private fun closeDialog() {
        dialog = Dialog.NONE
        // Clearing the target keeps a later list reply from reopening anything.
        target = null
        refresh()
    }

    /** The dialog's place: [DIALOG_W] by [DIALOG_H], centred. */
    private fun dialog() = DialogGeometry.of(width, height, DIALOG_W - DialogGeometry.PAD_W, DIALOG_H - DialogGeometry.TITLE_H - DialogGeometry.BOTTOM_H)
    private fun dialogX() = dialog().x
    private fun dialogY() = dialog().y
    /**
     * Confirm sits on the left and close on the right, 158 px in and 70 wide, leaving a 12 px
     * margin.
     */
    private fun dialogButtons(confirm: Component, onConfirm: () -> Unit) {
        addRenderableWidget(NineSliceButton(dialogX() + 12, dialog().buttonY, 70, 20, confirm, { onConfirm() }))
        addRenderableWidget(NineSliceButton(dialogX() + DIALOG_W - 82, dialog().buttonY, 70, 20,
            Component.translatable("cobblemarket.buy_order.close"), { closeDialog() }))
    }

    /** Delivery: a Pokémon picked from the player's own, or a count of the item; and the price asked. */
    private fun initDeliverDialog(e: BuyOrderEntry) {
        // Added first so the frame is drawn under the widgets.
        addRenderableOnly(DeliverDialogRenderable(this))
        val x = dialogX() + 12
        var y = dialogY() + 44
        if (e.type == "POKEMON") {
            // At most six Pokémon, 18 px apart; the picked one is marked by matching its uuid.
            myPokemon.take(6).forEach { p ->
                addRenderableWidget(NineSliceButton(x, y, DIALOG_W - 24, 16, Component.literal(p.speciesName + " ").append(Component.translatable("cobblemarket.gui.lv")).append("${p.level}"),
                    { picked = p; refresh() })).setSelectedVisual(picked?.uuid == p.uuid)
                y += 18
            }
        } else {
            addRenderableWidget(EditBox(font, x + 90, y, 80, 16, Component.translatable("cobblemarket.buy_order.field.count")).apply {
                // The count takes at most six digits.
                setFilter { it.length <= 6 && it.all(Char::isDigit) }
                value = dialogCount
                setResponder { dialogCount = it }
            })
            y += 20
        }
        // Placed after the Pokémon rows or the count field: at dialog top + 44 + 18n + 4, or + 68
        // for items, where renderDeliverDialogBackground draws its label.
        addRenderableWidget(EditBox(font, x + 90, y + 4, 80, 16, Component.translatable("cobblemarket.buy_order.price")).apply {
            setFilter { it.length <= 9 && it.all(Char::isDigit) }
            value = dialogPrice
            setResponder { dialogPrice = it }
        })
        dialogButtons(Component.translatable("cobblemarket.buy_order.deliver")) {
            val price = dialogPrice.toIntOrNull() ?: 0
            // With no Pokémon picked nothing is sent, and the dialog closes either way.
            if (e.type == "POKEMON") picked?.let { sendToServer(DeliverPokemonBuyOrderPayload(e.id, it.uuid, price)) }
            else sendToServer(DeliverItemBuyOrderPayload(e.id, dialogCount.toIntOrNull() ?: 0, price, e.requiredItemComponents ?: CompoundTag()))
            closeDialog()
        }
    }

    internal fun renderDeliverDialogBackground(context: GuiGraphics) {
        val e = target ?: return
        drawDialog(context, "cobblemarket.buy_order.deliver_title", e)
        // Matches the price field's row, e.g. 3 Pokémon give dialog top + 48 + 54 = 102.
        val y = dialogY() + 48 + if (e.type == "POKEMON") minOf(myPokemon.size, 6) * 18 else 20
        if (e.type != "POKEMON") context.drawString(font, Component.translatable("cobblemarket.buy_order.field.count"), dialogX() + 12, dialogY() + 48, 0xAAAAAA)
        context.drawString(font, Component.translatable("cobblemarket.buy_order.price"), dialogX() + 12, y, 0xAAAAAA)
    }

    /** Review: the delivery waiting on the player's order, accepted, or rejected with a reason. */
    private fun initReviewDialog(e: BuyOrderEntry) {
        addRenderableOnly(ReviewDialogRenderable(this))
        // The dialog closes when the order no longer has a waiting delivery.
        val pending = e.pendingPokemon ?: return closeDialog()
        // The reason is at most 100 characters and may be left blank.
        addRenderableWidget(EditBox(font, dialogX() + 12, dialogY() + 74, DIALOG_W - 24, 16, Component.translatable("cobblemarket.buy_order.reason")).apply {
            setHint(Component.translatable("cobblemarket.buy_order.reason"))
            setMaxLength(100)
            value = reason
            setResponder { reason = it }
        })
        // Centred: 110 − 35 = 75 px in, between accept on the left and close on the right.
        addRenderableWidget(NineSliceButton(dialogX() + DIALOG_W / 2 - 35, dialog().buttonY, 70, 20, Component.translatable("cobblemarket.buy_order.reject"), {
            sendToServer(RejectPendingDeliverPayload(e.id, pending.id, reason))
            closeDialog()
        }))
        dialogButtons(Component.translatable("cobblemarket.buy_order.accept")) {
            sendToServer(AcceptPendingDeliverPayload(e.id, pending.id))
            closeDialog()
        }
    }

    internal fun renderReviewDialogBackground(context: GuiGraphics, delta: Float) {
        val e = target ?: return
        val pending = e.pendingPokemon ?: return
        drawDialog(context, "cobblemarket.buy_order.review_title", e)
        val x = dialogX() + 12
        // A delivery with item NBT shows the item's name and count; otherwise it shows the species
        // from the delivery, or from the order, with its level and a star when shiny.
        val goods = if (pending.itemNbt != null) (iconStackOf(e.requiredItemId, pending.itemNbt)?.hoverName ?: Component.literal(e.requiredItemId)).copy().append(" x${pending.count}")
            else Component.translatable(pending.speciesKey ?: e.speciesKey ?: "").append(" ").append(Component.translatable("cobblemarket.gui.lv")).append("${pending.level}").append(if (pending.shiny) " ★" else "")
        context.drawString(font, Component.translatable("cobblemarket.buy_order.delivery_from", pending.sellerName, goods), x, dialogY() + 44, 0xFFFFFF)
        // The price is shown in the order's own stored currency.
        context.drawString(font, Component.translatable("cobblemarket.buy_order.price").append(": ")
            .append(CurrencyService.amountText(pending.price, MarketCurrency.fromStored(e.currency))), x, dialogY() + 58, 0xFFD700)
    }

    /** Force cancel (admin mode): the order goes, its buyer refunded. */
    private fun initForceCancelDialog(e: BuyOrderEntry) {
        addRenderableOnly(ForceCancelDialogRenderable(this))
        // The confirm button is the only action; close leaves the order as it is.
        dialogButtons(Component.translatable("cobblemarket.buy_order.force_cancel")) {
            sendToServer(ForceCancelBuyOrderPayload(e.id))
            closeDialog()
        }
    }

    internal fun renderForceCancelBackground(context: GuiGraphics, delta: Float) {
        val e = target ?: return
        drawDialog(context, "cobblemarket.buy_order.force_cancel_title", e)
        // Names the buyer, whose order the confirm will remove.
        context.drawString(font, Component.translatable("cobblemarket.buy_order.force_cancel_line", e.buyerName), dialogX() + 12, dialogY() + 48, 0xFFFFFF)
    }

    /** A dialog's dimmed screen, frame, title and the order it is about. */
    private fun drawDialog(context: GuiGraphics, titleKey: String, e: BuyOrderEntry) {
        drawScreenDimMask(context, width, height)
        drawDialogFrame(context, dialog(), Component.translatable(titleKey), font)
        // The order line is cut to 216 px, the dialog width less both margins.
        context.drawString(font, TextUtil.truncateStyled(wanted(e), DIALOG_W - 24), dialogX() + 12, dialogY() + 26, 0xFFFFFF)
    }

    /** What an order wants: the species (shiny or not, as it asks), or the item; and how many are still wanted. */
    private fun wanted(e: BuyOrderEntry): Component {
        // The star shows only when the order asks for shiny, e.g. "Eevee ★ 2/5".
        val what = if (e.type == "POKEMON") Component.translatable(e.speciesKey ?: e.speciesId ?: "")
            .append(if (e.shinyFilter == 1) " ★" else "")
            else (iconStackOf(e.requiredItemId, null)?.hoverName ?: Component.literal(e.requiredItemId)).copy()
        // Adds the remaining count over the total, e.g. 2/5.
        return what.append(" ${e.remainingCount}/${e.totalCount}")
    }

    /**
     * The game keeps running while this screen is open.
     */
    override fun isPauseScreen(): Boolean = false

    override fun renderBackground(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        MarketPanelBackground.draw(context, width, height)
        val x = left()
        context.drawCenteredString(font, title.copy().withStyle(ChatFormatting.GOLD), width / 2, 16, 0xFFFFFF)
        // The status line is drawn before the early return, so it also shows over a create form.
        status?.let { context.drawCenteredString(font, TextUtil.truncateStyled(it, MarketPanelBackground.WIDTH - 16), width / 2, height - 40, 0xFFFFFF) }
        // With a form open the list is not drawn under it.
        if (form != Form.NONE) return
        if (orders.isEmpty()) {
            context.drawCenteredString(font, Component.translatable(if (loaded) "cobblemarket.buy_order.empty" else "cobblemarket.gui.loading"), width / 2, LIST_TOP + 24, 0xAAAAAA)
        }
        // Rows are drawn in the same page order that init used for their buttons.
        pageOf().forEachIndexed { i, e ->
            val y = LIST_TOP + i * ROW_H
            drawNineSlice(context, ROW_BACKGROUND_TEXTURE, x + 8, y, MarketPanelBackground.WIDTH - 16, ROW_H - 2, 0, 120)
            // Item orders get an icon; Pokémon orders show only text.
            if (e.type != "POKEMON") iconStackOf(e.requiredItemId, null)?.let { drawItemWithBar(context, it, x + 12, y + 6) }
            context.drawString(font, TextUtil.truncateStyled(wanted(e), 124), x + 32, y + 3, 0xFFFFFF)
            context.drawString(font, Component.translatable("cobblemarket.buy_order.buyer", e.buyerName), x + 32, y + 15, 0x888888)
            val currency = MarketCurrency.fromStored(e.currency)
            // The accepted price range, in the order's own currency.
            context.drawString(font, Component.translatable("cobblemarket.buy_order.range",
                CurrencyService.amountText(e.minPrice, currency), CurrencyService.amountText(e.maxPrice, currency)), x + 160, y + 3, 0xFFD700)
            // Marks an order that has a delivery waiting for review.
            if (e.pendingPokemon != null) context.drawString(font, Component.translatable("cobblemarket.buy_order.pending"), x + 160, y + 15, 0x55FF55)
        }
    }

    /**
     * DIALOG_H of 200 leaves room for six Pokémon rows plus the price field in the deliver dialog.
     */
    private companion object {
        const val PAGE_SIZE = 8
        const val LIST_TOP = 52
        const val ROW_H = 28
        const val DIALOG_W = 240
        const val DIALOG_H = 200
    }
}
