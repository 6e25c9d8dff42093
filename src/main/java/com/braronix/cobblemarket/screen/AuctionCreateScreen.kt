/*
 * Builds and sends one auction from the client. When the screen is added it asks the server for
 * the offered durations and, if Pokémon auctions are on, for the player's Pokémon; the two replies
 * store their data and rebuild the widgets. Every change of state goes through refresh, which
 * clears the widgets and runs init again, so all values live in fields rather than in widgets.
 * init shows either the pick list or, once something is chosen, the create dialog. create sends
 * the payload and closes the dialog, and onMarketResult later shows the server's answer and
 * reloads the Pokémon.
 */
package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.client.CobbleMarketClient
import com.braronix.cobblemarket.client.MarketStateCache
import com.braronix.cobblemarket.client.drawItemWithBar
import com.braronix.cobblemarket.network.AuctionDurationsPayload
import com.braronix.cobblemarket.network.CreateItemAuctionPayload
import com.braronix.cobblemarket.network.CreatePokemonAuctionPayload
import com.braronix.cobblemarket.network.MarketResultPayload
import com.braronix.cobblemarket.network.MyPokemonListPayload
import com.braronix.cobblemarket.network.PokemonPreview
import com.braronix.cobblemarket.network.RequestAuctionDurationsPayload
import com.braronix.cobblemarket.network.RequestMyPokemonPayload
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
 * Puts up an auction: one of the player's Pokémon or the held stack, picked from the list, then in the
 * create dialog (drawn through [AuctionCreateDialogRenderable]) a start price, a step and one of the
 * durations the server offers. Back leads to [AuctionScreen].
 */
class AuctionCreateScreen : Screen(Component.translatable("cobblemarket.auction.create_title")) {
    /**
     * The Pokémon from the last reply whose id matched; at most MAX_ROWS of them are shown.
     */
    private var pokemon: List<PokemonPreview> = emptyList()
    /**
     * Raised before each Pokémon request, and a reply carrying any other id is dropped, so an
     * older, slower reply cannot overwrite a newer list.
     */
    private var requestId = 0
    /** The durations on offer, in minutes, and the step the server suggests. */
    private var durations: List<Int> = emptyList()
    /**
     * Stays 1 until the durations reply arrives; it only prefills the step field, and the server
     * still checks the step.
     */
    private var minIncrement = 1
    /** What the dialog is open for: a Pokémon, or null with [itemChosen] for the held stack. */
    private var chosen: PokemonPreview? = null
    private var itemChosen = false
    /**
     * The typed texts live here because each rebuild makes new edit boxes, which are refilled from
     * these fields.
     */
    private var priceText = ""
    private var stepText = ""
    /**
     * An index into durations, sent to the server as the index and not as minutes.
     */
    private var durationIndex = 0
    /**
     * The last result message; it is drawn every frame until it is replaced.
     */
    private var status: Component? = null

    private fun left() = MarketPanelBackground.left(width)

    /**
     * Runs when the screen is set, before the first init has any data; both lists start empty and
     * fill in as the replies arrive.
     */
    override fun added() {
        sendToServer(RequestAuctionDurationsPayload())
        requestPokemon()
    }

    private fun requestPokemon() {
        // Skipped when Pokémon auctions are off, so the list then stays empty.
        if (MarketStateCache.auctionPokemonEnabled) sendToServer(RequestMyPokemonPayload(0, ++requestId))
    }

    fun onAuctionDurations(p: AuctionDurationsPayload) {
        durations = p.durations
        minIncrement = p.minIncrement
        // Keeps the index inside the new list, e.g. index 5 with 3 durations becomes 2; with none,
        // the upper bound is coerced to 0 so coerceIn gets a valid range (0..0) and the index is
        // 0.
        durationIndex = durationIndex.coerceIn(0, (durations.size - 1).coerceAtLeast(0))
        refresh()
    }

    fun onMyPokemonList(p: MyPokemonListPayload) {
        // A reply to an earlier request is ignored.
        if (p.requestId != requestId) return
        pokemon = p.pokemon
        refresh()
    }

    fun onMarketResult(p: MarketResultPayload) {
        status = p.message.copy().withStyle(if (p.success) ChatFormatting.GREEN else ChatFormatting.RED)
        CobbleMarketClient.playResultSound(p.success)
        // The Pokémon list is asked for again because a successful auction can take one of them
        // away.
        requestPokemon()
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
        // The dialog replaces the whole list, including the back button.
        if (chosen != null || itemChosen) return initCreateDialog()
        addRenderableWidget(NineSliceButton(
            x + w - 58, 12, 50, 16, Component.literal(""), { minecraft?.setScreen(AuctionScreen()) },
            iconLeft = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/back.png"),
            tooltip = Component.translatable("cobblemarket.gui.back"),
        ))
        var y = 34
        val held = minecraft?.player?.mainHandItem
        // The held stack is offered only when item auctions are on and the main hand is not empty.
        if (MarketStateCache.auctionItemEnabled && held != null && !held.isEmpty) {
            // The stack is read here for the label and icon; create reads the main hand again at
            // confirm time.
            addRenderableWidget(NineSliceButton(x + 8, y, w - 16, 20, Component.translatable("cobblemarket.auction.held_item", held.hoverName, held.count),
                { itemChosen = true; openDialog() })).apply { iconStack = held }
            y += 24
        }
        // Rows are 22 px apart; with the held-stack row taking 24 px, the first Pokémon sits at y
        // 58 and the tenth at 256.
        pokemon.take(MAX_ROWS).forEach { p ->
            addRenderableWidget(NineSliceButton(x + 8, y, w - 16, 20, pokemonLabel(p), { chosen = p; openDialog() }))
            y += 22
        }
    }

    /**
     * For example "Pikachu Lv12 ★"; the star appears only when shiny.
     */
    private fun pokemonLabel(p: PokemonPreview): Component =
        Component.literal(p.speciesName + " ").append(Component.translatable("cobblemarket.gui.lv")).append("${p.level}").append(if (p.shiny) " ★" else "")

    /**
     * A new dialog starts with an empty price and the server's suggested step.
     */
    private fun openDialog() {
        priceText = ""
        stepText = minIncrement.toString()
        refresh()
    }

    /**
     * Clears both choices, so the next init shows the list again.
     */
    private fun closeDialog() {
        chosen = null
        itemChosen = false
        refresh()
    }

    /** The dialog's place: [DIALOG_W] by [DIALOG_H], centred. */
    private fun dialog() = DialogGeometry.of(width, height, DIALOG_W - DialogGeometry.PAD_W, DIALOG_H - DialogGeometry.TITLE_H - DialogGeometry.BOTTOM_H)
    private fun dialogX() = dialog().x
    private fun dialogY() = dialog().y

    /** The create dialog's fields and buttons over its background. */
    private fun initCreateDialog() {
        // Added before the widgets so the dialog frame is drawn under the fields.
        addRenderableOnly(AuctionCreateDialogRenderable(this))
        // The field column starts 128 px into the 220 px dialog and is 80 wide, leaving a 12 px
        // margin on the right.
        val fx = dialogX() + DIALOG_W - 92
        addRenderableWidget(EditBox(font, fx, dialogY() + 44, 80, 16, Component.translatable("cobblemarket.auction.starting_price_label")).apply {
            // At most nine digits, so the largest value, 999999999, still fits an Int and
            // toIntOrNull cannot fail on size.
            setFilter { it.length <= 9 && it.all(Char::isDigit) }
            value = priceText
            setResponder { priceText = it }
        })
        addRenderableWidget(EditBox(font, fx, dialogY() + 64, 80, 16, Component.translatable("cobblemarket.auction.min_increment_label")).apply {
            setFilter { it.length <= 9 && it.all(Char::isDigit) }
            value = stepText
            setResponder { stepText = it }
        })
        // With no durations offered the button shows "-" and a click leaves the index at 0;
        // otherwise it cycles, e.g. with 3 durations index 2 goes to 0.
        addRenderableWidget(NineSliceButton(fx, dialogY() + 84, 80, 16, durationText(durations.getOrNull(durationIndex)), {
            if (durations.isNotEmpty()) durationIndex = (durationIndex + 1) % durations.size
            refresh()
        }))
        addRenderableWidget(NineSliceButton(dialogX() + 12, dialog().buttonY, 80, 20, Component.translatable("cobblemarket.auction.create_confirm"), { create() }))
        addRenderableWidget(NineSliceButton(dialogX() + DIALOG_W - 92, dialog().buttonY, 80, 20, Component.translatable("cobblemarket.auction.bid_cancel"),
            { closeDialog() }))
    }

    /** Sends the auction as the dialog holds it; the server checks the prices and the rules. */
    private fun create() {
        // A blank field becomes 0 and is sent as such; the server decides whether it is allowed.
        val price = priceText.toIntOrNull() ?: 0
        val step = stepText.toIntOrNull() ?: 0
        val currency = MarketStateCache.marketCurrency.name
        // Copied into a local so the null check holds for the send below.
        val p = chosen
        if (p != null) sendToServer(CreatePokemonAuctionPayload(p.uuid, price, step, durationIndex, currency))
        else minecraft?.player?.let { player ->
            val held = player.mainHandItem
            // The stack is taken from the main hand as it is at confirm time, and an empty hand
            // sends an empty tag.
            val nbt = if (held.isEmpty) CompoundTag() else held.save(player.level().registryAccess()) as CompoundTag
            sendToServer(CreateItemAuctionPayload(BuiltInRegistries.ITEM.getKey(held.item).toString(), nbt, held.count, price, step, durationIndex, currency))
        }
        // The dialog closes as soon as the payload is sent; the outcome arrives later through
        // onMarketResult.
        closeDialog()
    }

    /** A duration of [minutes] as hours, or minutes when it is not whole hours. */
    private fun durationText(minutes: Int?): Component = when {
        minutes == null -> Component.literal("-")
        // For example 120 minutes shows as 2 hours, while 90 does not divide by 60 and shows as 90
        // minutes.
        minutes % 60 == 0 -> Component.translatable("cobblemarket.duration.hours", minutes / 60)
        else -> Component.translatable("cobblemarket.duration.minutes", minutes)
    }

    /** The create dialog's frame: what is put up and the names of its fields. */
    internal fun renderDialogBackground(context: GuiGraphics) {
        val x = dialogX()
        val y = dialogY()
        // The dim mask is drawn first so the frame and text sit over the darkened screen.
        drawScreenDimMask(context, width, height)
        drawDialogFrame(context, dialog(), title, font)
        val p = chosen
        // A chosen Pokémon shows its label; otherwise the held stack is drawn with its name cut to
        // 172 px.
        if (p != null) context.drawString(font, pokemonLabel(p), x + 12, y + 26, 0xFFFFFF)
        else minecraft?.player?.mainHandItem?.let {
            drawItemWithBar(context, it, x + 12, y + 22)
            context.drawString(font, TextUtil.truncateStyled(it.hoverName, DIALOG_W - 48), x + 32, y + 26, 0xFFFFFF)
        }
        // Labels sit 4 px below the tops of the fields at 44, 64 and 84, lining up with the text
        // inside them.
        context.drawString(font, Component.translatable("cobblemarket.auction.starting_price_label"), x + 12, y + 48, 0xAAAAAA)
        context.drawString(font, Component.translatable("cobblemarket.auction.min_increment_label"), x + 12, y + 68, 0xAAAAAA)
        context.drawString(font, Component.translatable("cobblemarket.auction.duration"), x + 12, y + 88, 0xAAAAAA)
    }

    /**
     * The game keeps running while this screen is open.
     */
    override fun isPauseScreen(): Boolean = false

    override fun renderBackground(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        MarketPanelBackground.draw(context, width, height)
        context.drawCenteredString(font, title.copy().withStyle(ChatFormatting.GOLD), width / 2, 16, 0xFFFFFF)
        // The result line is cut to the panel width less 16 px so that it stays inside the panel.
        status?.let { context.drawCenteredString(font, TextUtil.truncateStyled(it, MarketPanelBackground.WIDTH - 16), width / 2, height - 40, 0xFFFFFF) }
    }

    /**
     * DIALOG_W and DIALOG_H set the dialog's outer size; the fields and buttons are placed from
     * its left and top edges.
     */
    private companion object {
        const val MAX_ROWS = 10
        const val DIALOG_W = 220
        const val DIALOG_H = 140
    }
}
