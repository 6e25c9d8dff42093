/*
 * Runs a three-tab item market screen (market listings, own listings, returns) whose data always
 * comes from server replies. request() sends a listing request built from the tab, page, query,
 * sort, category and market currency. On the returns tab it instead sends separate item and
 * Pokémon return requests for the same page. Each reply handler drops data meant for another tab,
 * stores what it got, and calls refreshWidgets, which clears and rebuilds every widget through
 * init. Because of this, per-row buttons and text fields are recreated from the screen's own state
 * on each reply. Buy, cancel, claim, sell and collect actions go to the server, and onMarketResult
 * shows the outcome and requests the page again.
 */
package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.client.CobbleMarketClient
import com.braronix.cobblemarket.client.FilterPanelAnimation
import com.braronix.cobblemarket.client.ItemCategories
import com.braronix.cobblemarket.client.MarketStateCache
import com.braronix.cobblemarket.client.drawItemWithBar
import com.braronix.cobblemarket.client.iconStackOf
import com.braronix.cobblemarket.currency.CurrencyService
import com.braronix.cobblemarket.currency.MarketCurrency
import com.braronix.cobblemarket.market.SortMode
import com.braronix.cobblemarket.network.BuyItemPayload
import com.braronix.cobblemarket.network.CancelItemPayload
import com.braronix.cobblemarket.network.ClaimItemReturnPayload
import com.braronix.cobblemarket.network.ClaimPokemonReturnPayload
import com.braronix.cobblemarket.network.CollectBalancePayload
import com.braronix.cobblemarket.network.ItemEntry
import com.braronix.cobblemarket.network.ItemMarketDataPayload
import com.braronix.cobblemarket.network.ItemReturnDataPayload
import com.braronix.cobblemarket.network.MarketResultPayload
import com.braronix.cobblemarket.network.PokemonPreview
import com.braronix.cobblemarket.network.PokemonReturnDataPayload
import com.braronix.cobblemarket.network.RequestItemMarketPayload
import com.braronix.cobblemarket.network.RequestItemReturnPayload
import com.braronix.cobblemarket.network.RequestPokemonReturnPayload
import com.braronix.cobblemarket.network.SellItemPayload
import com.braronix.cobblemarket.platform.sendToServer
import com.braronix.cobblemarket.util.TextUtil
import net.minecraft.ChatFormatting
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

/**
 * The item market: the listings in the market currency (searched, by category, sorted, paged), the
 * player's own listings and their returns (items, and the Pokémon beside them). A listing of another is
 * bought in part through the buy dialog, one's own is cancelled into the returns, which are claimed at once;
 * the held stack is sold at a price each, and what the market owes the player is collected.
 */
class ItemMarketScreen : Screen(Component.translatable("cobblemarket.item_market.title")) {
    private enum class Tab { MARKET, MINE, RETURNS }

    private var tab = Tab.MARKET
    /**
     * The current page's listings, or on the returns tab the item returns. Row i is drawn and
     * given its button at LIST_TOP + i * ROW_H.
     */
    private var entries: List<ItemEntry> = emptyList()
    /** The returns tab's waiting Pokémon of this page, and the pages of item and Pokémon returns and whether any wait. */
    private var pokemonReturns: List<PokemonPreview> = emptyList()
    /**
     * Index 0 is items and 1 is Pokémon; each holds the page count of its last reply.
     */
    private val returnPages = intArrayOf(1, 1)
    /**
     * Whether the last reply of each kind had any rows; the claim button uses these to pick which
     * claim payloads to send.
     */
    private val returnsWaiting = booleanArrayOf(false, false)
    private var loaded = false
    /**
     * Zero-based; shown to the player as page + 1.
     */
    private var page = 0
    private var totalPages = 1
    /**
     * The collect button appears only while this is above 0.
     */
    private var pendingBalance = 0L
    /**
     * Shown as the argument of the returns tab's label.
     */
    private var pendingReturns = 0
    private var query = ""
    private var sortMode = SortMode.NEWEST
    private var category: ItemCategories.Category? = null
    private var filterOpen = false
    private val filterAnim = FilterPanelAnimation()
    /**
     * Kept here because refreshWidgets recreates the price field, which would otherwise lose what
     * was typed.
     */
    private var priceText = ""
    /** The listing the buy dialog is open for, and the count typed into it. */
    private var buying: ItemEntry? = null
    private var buyCountText = "1"
    /** The last market result, shown under the list. */
    private var status: Component? = null

    private var searchField: EditBox? = null
    private var categoryButton: NineSliceButton? = null

    private fun left() = MarketPanelBackground.left(width)

    /**
     * Runs once when the screen is set, so the first page of the market tab is requested before
     * any widget exists.
     */
    override fun added() = request()

    /** Asks for the open tab's page: the listings as filtered, or the returns. */
    private fun request() {
        if (tab == Tab.RETURNS) {
            sendToServer(RequestItemReturnPayload(page, PAGE_SIZE))
            sendToServer(RequestPokemonReturnPayload(page, PAGE_SIZE))
        } else sendToServer(RequestItemMarketPayload(sortMode.name, page, tab == Tab.MINE, PAGE_SIZE, query, emptyList(), emptyList(),
            emptyList(), MarketStateCache.marketCurrency.name, category?.id?.toString() ?: ""))
    }

    fun onItemMarketData(p: ItemMarketDataPayload) {
        // Drops a listing reply that arrives after a switch to the returns tab.
        if (tab == Tab.RETURNS) return
        entries = p.entries
        totalPages = p.totalPages
        // The page comes from the reply, so the server's page index replaces the one asked for.
        page = p.currentPage
        pendingBalance = p.pendingBalance
        pendingReturns = p.pendingReturns
        loaded = true
        refreshWidgets()
    }

    fun onItemReturnData(p: ItemReturnDataPayload) {
        if (tab != Tab.RETURNS) return
        // The rows are cleared when the reply is for another page than the one shown. For example,
        // on page 2 with only one page of items, the server sends page 0 and this kind shows
        // nothing while the Pokémon rows may still show.
        entries = if (p.currentPage == page) p.items else emptyList()
        // Taken from MarketStateCache rather than from this reply.
        pendingReturns = MarketStateCache.pendingReturns
        // waiting is read from the received rows even when they are not shown, so it tells whether
        // any item returns exist at all.
        returnPageCame(0, p.totalPages, p.items.isNotEmpty())
    }

    fun onPokemonReturnData(p: PokemonReturnDataPayload) {
        if (tab != Tab.RETURNS) return
        pokemonReturns = if (p.currentPage == page) p.pokemon else emptyList()
        returnPageCame(1, p.totalPages, p.pokemon.isNotEmpty())
    }

    /**
     * A page of one kind of returns came ([kind] 0 items, 1 Pokémon) of [pages], [waiting] when that kind has any (the
     * server sends its last page for a page past it): the tab pages through the longer list.
     */
    private fun returnPageCame(kind: Int, pages: Int, waiting: Boolean) {
        returnPages[kind] = pages
        returnsWaiting[kind] = waiting
        // The tab pages through the longer list: with 3 pages of items and 1 of Pokémon,
        // totalPages is 3 and pages 2 and 3 show items only.
        totalPages = returnPages.max()
        loaded = true
        refreshWidgets()
    }

    fun onMarketResult(p: MarketResultPayload) {
        status = p.message.copy().withStyle(if (p.success) ChatFormatting.GREEN else ChatFormatting.RED)
        CobbleMarketClient.playResultSound(p.success)
        // Asks for the open page again so a purchase, cancel, claim or sale shows up in the list.
        request()
    }

    /** Lays the widgets out again for new data, keeping the search field's focus while one types. */
    private fun refreshWidgets() {
        // Read before clearWidgets drops the focused widget. init assigns a new EditBox to
        // searchField, so focus moves to the new field.
        val typing = focused === searchField && searchField != null
        clearWidgets()
        init()
        if (typing) setFocused(searchField)
    }

    private fun switchTab(to: Tab) {
        tab = to
        page = 0
        entries = emptyList()
        pokemonReturns = emptyList()
        // Cleared so the claim button waits for the new tab's replies instead of using old ones.
        returnsWaiting.fill(false)
        loaded = false
        filterOpen = false
        request()
        // loaded is now false, so the rebuilt screen shows the loading hint until the first reply.
        refreshWidgets()
    }

    override fun init() {
        super.init()
        val x = left()
        val w = MarketPanelBackground.WIDTH
        // While the buy dialog is open, only its widgets are built, so the list's buttons cannot
        // be clicked behind it.
        buying?.let { return initBuyDialog(it) }
        addRenderableWidget(NineSliceButton(
            x + w - 58, 12, 50, 16, Component.literal(""), { minecraft?.setScreen(MarketEntryScreen(true)) },
            iconLeft = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/back.png"),
            tooltip = Component.translatable("cobblemarket.gui.back"),
        ))
        listOf(
            Tab.MARKET to Component.translatable("cobblemarket.item_market.tab.market"),
            Tab.MINE to Component.translatable("cobblemarket.item_market.tab.mine"),
            Tab.RETURNS to Component.translatable("cobblemarket.item_market.tab.returns", pendingReturns),
        ).forEachIndexed { i, (t, label) ->
            addRenderableWidget(NineSliceButton(x + 8 + i * 84, 30, 80, 16, label, { switchTab(t) })).setSelectedVisual(tab == t)
        }
        val rowsTop = LIST_TOP
        if (tab == Tab.RETURNS) {
            addRenderableWidget(NineSliceButton(x + 8, bottomY(), 100, 18, Component.translatable("cobblemarket.item_market.claim"),
                {
                    // Reset before the claims so the request made by onMarketResult asks for the
                    // first page.
                    page = 0
                    // An item claim goes out when items wait, and also when neither kind is known
                    // to wait. A Pokémon claim goes out only when Pokémon wait; items not waiting
                    // with Pokémon waiting sends the Pokémon claim alone.
                    if (returnsWaiting[0] || !returnsWaiting[1]) sendToServer(ClaimItemReturnPayload(false))
                    if (returnsWaiting[1]) sendToServer(ClaimPokemonReturnPayload())
                }))
        } else {
            val search = EditBox(font, x + 8, 52, 150, 16, Component.translatable("cobblemarket.item_market.search")).apply {
                setHint(Component.translatable("cobblemarket.item_market.search"))
                setMaxLength(48)
                value = query
                // Every keystroke resets to the first page and sends a request; the reply's
                // rebuild is why refreshWidgets keeps this field focused.
                setResponder { query = it; page = 0; request() }
            }
            searchField = addRenderableWidget(search)
            addRenderableWidget(NineSliceButton(x + 162, 52, 70, 16,
                Component.translatable("cobblemarket.item_market.sort.${sortMode.name.lowercase()}"), {
                    // Cycles NEWEST, OLDEST, PRICE_ASC, PRICE_DESC, then back to NEWEST; a mode
                    // outside SORTS gives index -1 + 1 = 0, which is NEWEST.
                    sortMode = SORTS[(SORTS.indexOf(sortMode) + 1) % SORTS.size]
                    page = 0
                    request()
                    refreshWidgets()
                }))
            categoryButton = addRenderableWidget(NineSliceButton(x + 236, 52, 76, 16,
                TextUtil.truncateStyled(category?.name ?: Component.translatable("cobblemarket.item_market.all_categories"), 70), {
                    filterOpen = !filterOpen
                    // The animation starts only on opening; closing just stops drawing the panel.
                    if (filterOpen) filterAnim.start(true)
                    refreshWidgets()
                }))
            if (filterOpen) initFilterPanel()
            // Null when there is no player, in which case no listing counts as the player's own.
            val own = minecraft?.player?.uuid
            entries.forEachIndexed { i, e ->
                val mine = e.sellerUuid == own
                // Each row's button is placed by index at the row's height, so it stays matched to
                // the row drawn there.
                addRenderableWidget(NineSliceButton(x + w - 64, rowsTop + i * ROW_H + 3, 52, 16,
                    Component.translatable(if (mine) "cobblemarket.item_market.cancel" else "cobblemarket.item_market.buy"), {
                        if (mine) sendToServer(CancelItemPayload(e.id)) else openBuyDialog(e)
                    }))
            }
            val priceField = EditBox(font, x + 8, bottomY(), 70, 18, Component.translatable("cobblemarket.item_market.price_each")).apply {
                setHint(Component.translatable("cobblemarket.item_market.price_each"))
                // Digits only and at most 9 of them, so 999999999 is the largest price and
                // toIntOrNull cannot overflow; a blank field sends 0.
                setFilter { it.length <= 9 && it.all(Char::isDigit) }
                value = priceText
                setResponder { priceText = it }
            }
            addRenderableWidget(priceField)
            addRenderableWidget(NineSliceButton(x + 82, bottomY(), 100, 18, Component.translatable("cobblemarket.item_market.sell"), { sellHeld() }))
            if (pendingBalance > 0) {
                addRenderableWidget(NineSliceButton(x + 186, bottomY(), 126, 18,
                    Component.translatable("cobblemarket.item_market.collect", CurrencyService.amountText(pendingBalance, MarketCurrency.PRIMARY)),
                    { sendToServer(CollectBalancePayload()) }))
            }
        }
        // Page buttons change page locally and ask again; on the market tabs the reply's
        // currentPage then overrides it.
        if (page > 0) addRenderableWidget(NineSliceButton(x + w - 60, bottomY() - 22, 24, 16, Component.literal("<"), { page--; request() },
            tooltip = Component.translatable("cobblemarket.gui.prev")))
        if (page + 1 < totalPages) addRenderableWidget(NineSliceButton(x + w - 32, bottomY() - 22, 24, 16, Component.literal(">"), { page++; request() },
            tooltip = Component.translatable("cobblemarket.gui.next")))
    }

    /** The filter panel beside the main one: every item category, and all of them. */
    private fun initFilterPanel() {
        val fx = MarketPanelBackground.filterLeft(width) + 8
        val fw = MarketPanelBackground.filterWidth(width) - 16
        // The null choice comes first and stands for all categories.
        val choices = listOf<ItemCategories.Category?>(null) + ItemCategories.all()
        choices.forEachIndexed { i, c ->
            val label = c?.name ?: Component.translatable("cobblemarket.item_market.all_categories")
            addRenderableWidget(NineSliceButton(fx, 30 + i * 20, fw, 18, TextUtil.truncateStyled(label, fw - 8), {
                category = c
                filterOpen = false
                page = 0
                request()
                refreshWidgets()
            })).apply { iconStack = c?.icon; setSelectedVisual(c?.id == category?.id) }
        }
    }

    /** Lists the held stack, all of it, at the price each typed; the server checks the rest. */
    private fun sellHeld() {
        val player = minecraft?.player ?: return
        val stack = player.mainHandItem
        // An empty hand still sends a payload, with an empty tag and the empty stack's id and
        // count.
        val nbt = if (stack.isEmpty) CompoundTag() else stack.save(player.level().registryAccess()) as CompoundTag
        sendToServer(SellItemPayload(BuiltInRegistries.ITEM.getKey(stack.item).toString(), nbt, stack.count,
            priceText.toIntOrNull() ?: 0, MarketStateCache.marketCurrency.name))
    }

    private fun openBuyDialog(e: ItemEntry) {
        buying = e
        buyCountText = "1"
        refreshWidgets()
    }

    private fun closeBuyDialog() {
        buying = null
        refreshWidgets()
    }

    /** The dialog's place: [DIALOG_W] by [DIALOG_H], centred. */
    private fun dialog() = DialogGeometry.of(width, height, DIALOG_W - DialogGeometry.PAD_W, DIALOG_H - DialogGeometry.TITLE_H - DialogGeometry.BOTTOM_H)
    private fun dialogX() = dialog().x
    private fun dialogY() = dialog().y

    /** The buy dialog: its background (drawn through [BuyDialogBackgroundRenderable]), the count, confirm and cancel. */
    private fun initBuyDialog(e: ItemEntry) {
        // Added before the field and buttons so the frame is drawn under them.
        addRenderableOnly(BuyDialogBackgroundRenderable(this))
        addRenderableWidget(EditBox(font, dialogX() + DIALOG_W - 72, dialogY() + 60, 60, 16, Component.translatable("cobblemarket.item_market.count")).apply {
            // At most 6 digits; a blank count is sent and totalled as 0.
            setFilter { it.length <= 6 && it.all(Char::isDigit) }
            value = buyCountText
            setResponder { buyCountText = it }
        })
        addRenderableWidget(NineSliceButton(dialogX() + 12, dialog().buttonY, 80, 20, Component.translatable("cobblemarket.item_market.confirm"), {
            sendToServer(BuyItemPayload(e.id, buyCountText.toIntOrNull() ?: 0, -1))
            // Closes at once; whether the purchase worked arrives later through onMarketResult.
            closeBuyDialog()
        }))
        addRenderableWidget(NineSliceButton(dialogX() + DIALOG_W - 92, dialog().buttonY, 80, 20, Component.translatable("cobblemarket.item_market.cancel"),
            { closeBuyDialog() }))
    }

    /** The buy dialog's frame: the item, what is left of it, the price each and the total for the count typed. */
    internal fun renderBuyDialogBackground(context: GuiGraphics) {
        val e = buying ?: return
        val x = dialogX()
        val y = dialogY()
        drawScreenDimMask(context, width, height)
        drawDialogFrame(context, dialog(), Component.translatable("cobblemarket.item_market.buy_title"), font)
        // displayNbt is preferred over itemNbt. When no stack can be built, the icon and name are
        // skipped.
        iconStackOf(e.itemId, e.displayNbt ?: e.itemNbt)?.copyWithCount(e.count)?.let { stack ->
            drawItemWithBar(context, stack, x + 12, y + 26)
            context.drawString(font, TextUtil.truncateStyled(stack.hoverName.copy().append(" x${e.count}"), DIALOG_W - 48), x + 32, y + 30, 0xFFFFFF)
        }
        val currency = MarketCurrency.fromStored(e.currency)
        context.drawString(font, Component.translatable("cobblemarket.item_market.count"), x + 12, y + 64, 0xAAAAAA)
        // Multiplied as Long so large totals do not overflow Int; price 150 with "4" typed gives
        // 600.
        val total = e.price.toLong() * (buyCountText.toIntOrNull() ?: 0)
        context.drawString(font, Component.translatable("cobblemarket.item_market.total", CurrencyService.amountText(total, currency)), x + 12, y + 84, 0xFFD700)
    }

    /**
     * The bottom button row sits 60 px above the screen's bottom; the page buttons go 22 px above
     * it.
     */
    private fun bottomY() = height - 60

    override fun isPauseScreen(): Boolean = false

    /**
     * The list is drawn here so the widgets, and the dialog's renderable, are drawn on top of it.
     */
    override fun renderBackground(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        MarketPanelBackground.draw(context, width, height)
        renderFilterPanel(context)
        val x = left()
        context.drawCenteredString(font, title.copy().withStyle(ChatFormatting.GOLD), width / 2, 16, 0xFFFFFF)
        // The hint shows only when both item rows and Pokémon rows are empty.
        if (entries.isEmpty() && pokemonReturns.isEmpty()) {
            val hint = if (loaded) "cobblemarket.item_market.empty" else "cobblemarket.gui.loading"
            context.drawCenteredString(font, Component.translatable(hint), width / 2, LIST_TOP + 24, 0xAAAAAA)
        }
        entries.forEachIndexed { i, e ->
            val y = LIST_TOP + i * ROW_H
            drawNineSlice(context, ROW_BACKGROUND_TEXTURE, x + 8, y, MarketPanelBackground.WIDTH - 16, ROW_H - 1, 0, 120)
            val stack = iconStackOf(e.itemId, e.displayNbt ?: e.itemNbt)?.copyWithCount(e.count)
            stack?.let { drawItemWithBar(context, it, x + 12, y + 3) }
            val name = (stack?.hoverName ?: Component.literal(e.itemId)).copy().append(" x${e.count}")
            context.drawString(font, TextUtil.truncateStyled(name, 150), x + 32, y + 3, 0xFFFFFF)
            // The seller is named only on the market tab; on MINE it is the player.
            if (tab == Tab.MARKET) context.drawString(font, e.sellerName, x + 32, y + 12, 0x888888)
            if (tab != Tab.RETURNS) {
                val price = CurrencyService.amountText(e.price, MarketCurrency.fromStored(e.currency))
                context.drawString(font, price, x + MarketPanelBackground.WIDTH - 70 - font.width(price), y + 7, 0xFFD700)
            }
        }
        // Pokémon returns are drawn beside the item rows at the same row index, starting at x +
        // 190.
        pokemonReturns.forEachIndexed { i, p ->
            val label = Component.literal(p.species + " ").append(Component.translatable("cobblemarket.gui.lv")).append("${p.level}").append(if (p.shiny) " ★" else "")
            context.drawString(font, TextUtil.truncateStyled(label, 120), x + 190, LIST_TOP + i * ROW_H + 7, 0xFFFFFF)
        }
        if (totalPages > 1) context.drawString(font, "${page + 1}/$totalPages", x + 8, bottomY() - 18, 0xAAAAAA)
        status?.let { context.drawCenteredString(font, TextUtil.truncateStyled(it, MarketPanelBackground.WIDTH - 16), width / 2, bottomY() + 24, 0xFFFFFF) }
    }

    /** The category panel, opening out of its button. */
    private fun renderFilterPanel(context: GuiGraphics) {
        if (!filterOpen) return
        val fx = MarketPanelBackground.filterLeft(width)
        val fw = MarketPanelBackground.filterWidth(width)
        // Tall enough for one 20 px button per category plus the all-categories choice.
        val h = 36 + (ItemCategories.all().size + 1) * 20
        val b = categoryButton
        // Scales from the category button's centre toward the panel's centre. restore runs only
        // when the transform was applied.
        val animated = b != null && filterAnim.applyTransform(context, b.x + b.width / 2f, b.y + b.height / 2f, fx + fw / 2f, 2 + h / 2f)
        MarketPanelBackground.draw(context, width, height, panelWidth = fw, leftOverride = fx, heightOverride = h)
        if (animated) filterAnim.restore(context)
    }

    private companion object {
        /**
         * Used for listing and returns requests alike, and it caps the rows drawn on a page.
         */
        const val PAGE_SIZE = 8
        const val LIST_TOP = 74
        const val ROW_H = 22
        const val DIALOG_W = 220
        const val DIALOG_H = 130
        /** The orders an item list can take (levels belong to Pokémon). */
        val SORTS = listOf(SortMode.NEWEST, SortMode.OLDEST, SortMode.PRICE_ASC, SortMode.PRICE_DESC)
    }
}
