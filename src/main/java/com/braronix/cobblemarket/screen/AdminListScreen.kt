package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.client.CobbleMarketClient
import com.braronix.cobblemarket.network.MarketResultPayload
import com.braronix.cobblemarket.util.ItemNameText
import com.braronix.cobblemarket.util.SpeciesText
import com.braronix.cobblemarket.util.TextUtil
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import net.minecraft.ChatFormatting
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.components.Renderable
import net.minecraft.client.gui.screens.Screen
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.ItemStack

/**
 * The frame of the admin hub's list pages: the market panel with its title and a back button to [AdminScreen],
 * a row of controls, the rows a page at a time with their buttons, and one dialog at a time (drawn by its
 * renderable, only its own widgets shown). A page asks for its list with [request], takes the reply through
 * [received], and asks again after a successful result.
 */
abstract class AdminListScreen<T>(title: Component) : Screen(title) {
    private var rows: List<T> = emptyList()
    /** Whether the list was asked for (once laid out, as a page's size follows the screen's height) and came. */
    private var asked = false
    private var loaded = false
    /** The page shown (from 0) and the number of pages: the server's when it pages the list, else counted here. */
    protected var page = 0
    /** The tab shown on a page with two lists (0: the first). */
    protected var tab = 0
    private var serverPages = 0
    /** The open dialog: its renderable and what adds its widgets. */
    private var dialog: Pair<Renderable, () -> Unit>? = null

    protected fun left() = MarketPanelBackground.left(width)
    protected fun perPage() = ((height - 60 - LIST_TOP) / ROW_H).coerceAtLeast(1)
    private fun pages() = if (serverPages > 0) serverPages else maxOf(1, (rows.size + perPage() - 1) / perPage())
    private fun shown() = if (serverPages > 0) rows else rows.drop(page * perPage()).take(perPage())

    /** Asks the server for the list as shown. */
    protected abstract fun request()

    /** Draws one row's text in the row box at ([x], [y]). */
    protected abstract fun drawRow(g: GuiGraphics, e: T, x: Int, y: Int)

    /** The buttons of a row, right-aligned: their labels and what they do. */
    protected open fun rowActions(e: T): List<Pair<Component, () -> Unit>> = emptyList()

    /** The controls above the list (tabs, filters, add buttons), laid out from ([x], [y]). */
    protected open fun addControls(x: Int, y: Int) {}

    /** A reply: the list (a page of it when [pages] is given by a server that pages). */
    protected fun received(list: List<T>, current: Int = page, pages: Int = 0) {
        rows = list
        loaded = true
        serverPages = pages
        page = if (pages > 0) current else current.coerceIn(0, pages() - 1)
        if (dialog == null) rebuildWidgets()
    }

    /** The answer to a change: told in chat with its sound; a success refreshes the list. */
    fun onMarketResult(p: MarketResultPayload) {
        minecraft?.player?.displayClientMessage(p.message.copy().withStyle(if (p.success) ChatFormatting.GREEN else ChatFormatting.RED), false)
        CobbleMarketClient.playResultSound(p.success)
        if (p.success) request()
    }

    /** Opens a dialog drawn by [background]; the page's widgets give way to those [widgets] adds. */
    protected fun openDialog(background: Renderable, widgets: () -> Unit) {
        dialog = background to widgets
        rebuildWidgets()
    }

    /** Opens a dialog drawn by [background] whose Confirm does [action]; both of its buttons close it. */
    protected fun openConfirm(background: Renderable, action: () -> Unit) = openDialog(background) {
        val y = height / 2 + 14
        button(width / 2 - 84, y, 80, Component.translatable("cobblemarket.gui.confirm")) { action(); closeDialog() }
        button(width / 2 + 4, y, 80, Component.translatable("cobblemarket.gui.cancel")) { closeDialog() }
    }

    protected fun closeDialog() {
        dialog = null
        rebuildWidgets()
    }

    override fun init() {
        super.init()
        if (!asked) {
            asked = true
            request()
        }
        dialog?.let { (background, widgets) ->
            addRenderableOnly(background)
            widgets()
            return
        }
        val x = left()
        addRenderableWidget(NineSliceButton(
            x + MarketPanelBackground.WIDTH - 58, 12, 50, 16, Component.literal(""),
            { minecraft?.setScreen(AdminScreen()) },
            iconLeft = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/back.png"),
            tooltip = Component.translatable("cobblemarket.gui.back"),
        ))
        addControls(x + 8, CONTROLS_Y)
        shown().forEachIndexed { i, e ->
            var bx = x + MarketPanelBackground.WIDTH - 12
            for ((label, action) in rowActions(e).asReversed()) {
                val w = font.width(label) + 12
                bx -= w
                addRenderableWidget(NineSliceButton(bx, LIST_TOP + i * ROW_H + 3, w, 16, label, { action() }))
                bx -= 2
            }
        }
        if (pages() > 1) {
            val y = height - 52
            addRenderableWidget(NineSliceButton(x + 8, y, 60, 16, Component.translatable("cobblemarket.gui.prev"), { turn(-1) }))
            addRenderableWidget(NineSliceButton(x + MarketPanelBackground.WIDTH - 68, y, 60, 16, Component.translatable("cobblemarket.gui.next"), { turn(1) }))
        }
    }

    private fun turn(by: Int) {
        page = (page + by).coerceIn(0, pages() - 1)
        if (serverPages > 0) request() else rebuildWidgets()
    }

    /** Tab buttons labelled [labels] from ([x], [y]); another tab empties the list and asks for its own. */
    protected fun tabs(x: Int, y: Int, vararg labels: Component) = labels.forEachIndexed { i, label ->
        button(x + i * 74, y, 70, label) {
            tab = i
            page = 0
            received(emptyList())
            request()
        }.selectedVisual = tab == i
    }

    /** A text field of the page or dialog, showing [hintKey] while empty; [set] takes each change. */
    protected fun field(x: Int, y: Int, w: Int, hintKey: String, value: String, set: (String) -> Unit): EditBox =
        addRenderableWidget(EditBox(font, x, y, w, 16, Component.translatable(hintKey)).apply {
            setMaxLength(64)
            setHint(Component.translatable(hintKey))
            this.value = value
            setResponder(set)
        })

    /** A button of the page or dialog. */
    protected fun button(x: Int, y: Int, w: Int, label: Component, action: () -> Unit): NineSliceButton =
        addRenderableWidget(NineSliceButton(x, y, w, 16, label, { action() }))

    /** The dialog box ([DIALOG_W] wide, [h] high, centred) over a dimmed screen, with its title; its top y. */
    protected fun drawDialogBox(g: GuiGraphics, h: Int, title: Component): Int {
        val y = height / 2 - h / 2
        drawScreenDimMask(g, width, height)
        drawNineSlice(g, DIALOG_BACKGROUND_TEXTURE, dialogX(), y, DIALOG_W, h, 0, 40)
        g.drawCenteredString(font, title.copy().withStyle(ChatFormatting.GOLD), width / 2, y + 10, 0xFFFFFF)
        return y
    }

    protected fun dialogX() = width / 2 - DIALOG_W / 2

    /** A confirm dialog's box: its title and one line of text. */
    protected fun drawConfirm(g: GuiGraphics, title: Component, text: Component) {
        val top = drawDialogBox(g, 80, title)
        g.drawCenteredString(font, TextUtil.truncateStyled(text, DIALOG_W - 20), width / 2, top + 28, 0xFFFFFF)
    }

    /** The row button that takes [seller]'s listing of [what] off the market, by [send], after a confirm. */
    protected fun cancelListing(seller: String, what: Component, send: () -> Unit) = listOf(Component.translatable("cobblemarket.admin_market.cancel") to {
        val text = Component.translatable("cobblemarket.admin_market.cancel_text", seller, what)
        openConfirm(Renderable { g, _, _, _ -> drawConfirm(g, Component.translatable("cobblemarket.admin_market.cancel_title"), text) }, send)
    })

    /** A Pokémon's row title: its name, level and a star when shiny. */
    protected fun pokemonLine(name: String, level: Int, shiny: Boolean): Component =
        Component.literal("$name ").append(Component.translatable("cobblemarket.gui.lv")).append("$level").append(if (shiny) " ★" else "")

    /** A species' shown name from its id (the id itself when unknown). */
    protected fun speciesName(id: String): String =
        ResourceLocation.tryParse(id)?.let { PokemonSpecies.getByIdentifier(it) }?.let { SpeciesText.displayName(it) } ?: id

    /** An item rule's row: the item's icon and name, and the components it is bound to (none: every stack). */
    protected fun drawItemRule(g: GuiGraphics, itemId: String, spec: CompoundTag?, x: Int, y: Int) {
        ResourceLocation.tryParse(itemId)?.let { BuiltInRegistries.ITEM.getOptional(it).orElse(null) }?.let { g.renderItem(ItemStack(it), x, y + 3) }
        g.drawString(font, ItemNameText.rarityColoredNameById(itemId) ?: Component.literal(itemId), x + 20, y + 3, 0xFFFFFF)
        spec?.let { g.drawString(font, TextUtil.truncateString(it.toString(), 180), x + 20, y + 12, 0x888888) }
    }

    override fun isPauseScreen(): Boolean = false

    override fun renderBackground(g: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        MarketPanelBackground.draw(g, width, height)
        val x = left()
        g.drawCenteredString(font, title.copy().withStyle(ChatFormatting.GOLD), width / 2, 16, 0xFFFFFF)
        if (rows.isEmpty()) {
            val hint = if (loaded) "cobblemarket.admin_list.empty" else "cobblemarket.gui.loading"
            g.drawCenteredString(font, Component.translatable(hint), width / 2, LIST_TOP + 24, 0xAAAAAA)
        }
        shown().forEachIndexed { i, e ->
            val y = LIST_TOP + i * ROW_H
            drawNineSlice(g, ROW_BACKGROUND_TEXTURE, x + 8, y, MarketPanelBackground.WIDTH - 16, ROW_H, 0, 120)
            drawRow(g, e, x + 12, y)
        }
        if (pages() > 1) g.drawCenteredString(font, "${page + 1} / ${pages()}", width / 2, height - 48, 0xAAAAAA)
    }

    protected companion object {
        const val CONTROLS_Y = 34
        const val LIST_TOP = 56
        const val ROW_H = 22
        const val DIALOG_W = 260
    }
}
