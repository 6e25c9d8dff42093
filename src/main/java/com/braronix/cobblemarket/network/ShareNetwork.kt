package com.braronix.cobblemarket.network

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.pokemon.Pokemon
import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.config.CobbleMarketConfig
import com.braronix.cobblemarket.overview.PlayerOverviewService
import com.braronix.cobblemarket.platform.registerC2S
import com.braronix.cobblemarket.platform.sendToPlayer
import com.braronix.cobblemarket.util.ItemNameText
import com.braronix.cobblemarket.util.MoveText
import com.braronix.cobblemarket.util.PlayerNameText
import com.braronix.cobblemarket.util.PokemonExtraLines
import com.braronix.cobblemarket.util.PokemonNickname
import com.braronix.cobblemarket.util.PokemonOT
import com.braronix.cobblemarket.util.PokemonSize
import com.braronix.cobblemarket.util.RecordDetail
import com.braronix.cobblemarket.util.RequestThrottle
import com.braronix.cobblemarket.util.SpeciesText
import com.braronix.cobblemarket.util.StatNames
import com.braronix.cobblemarket.util.TypeTextColors

import java.util.UUID

import net.minecraft.ChatFormatting
import net.minecraft.core.HolderLookup
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.ClickEvent
import net.minecraft.network.chat.Component
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.item.ItemStack

/** Handles share requests: broadcasts a one-line chat announcement and caches the full object
 *  preview server-side, where it is fetched on demand via [getPreview]. */
object ShareNetwork {

    const val KIND_POKEMON = "pokemon"
    const val KIND_ITEM = "item"
    const val KIND_IDCARD = "idcard"

    private const val MARKS_SHOWN = 3

    /** Previews are cached server-side so the chat payload stays small. Capped by count and
     *  age so a long-running server can't grow the cache without bound. */
    private const val PREVIEW_TTL_MS = 10 * 60_000L
    private const val PREVIEW_MAX = 128
    /**
     * This map is not thread-safe. Every write from a share request happens inside server.execute,
     * so it runs on the server thread, and other callers of getPreview and hoverablePokemonName
     * are expected to run there too.
     */
    private val previews = LinkedHashMap<String, CachedPreview>()

    fun getPreview(id: UUID): ObjectPreviewPayload? {
        val key = id.toString()
        val e = previews[key] ?: return null
        val now = System.currentTimeMillis()
        // An expired entry is removed on read, so a click on an old chat line gets null rather
        // than a stale preview.
        if (now - e.at > PREVIEW_TTL_MS) { previews.remove(key); return null }
        return e.payload
    }

    private fun cachePreview(shareId: UUID, payload: ObjectPreviewPayload) {
        val now = System.currentTimeMillis()
        previews[shareId.toString()] = CachedPreview(payload, now)
        val it = previews.entries.iterator()
        // Every insert also sweeps out expired entries. A share id is then reachable for at most
        // PREVIEW_TTL_MS (10 × 60,000 ms = 600,000 ms, ten minutes), even if it is never read
        // again.
        while (it.hasNext()) if (now - it.next().value.at > PREVIEW_TTL_MS) it.remove()
        // LinkedHashMap keeps insertion order, so the first key is the oldest share; once the
        // cache holds more than PREVIEW_MAX entries the oldest ones are dropped. The ?: break ends
        // the loop if the map is somehow empty.
        while (previews.size > PREVIEW_MAX) previews.keys.firstOrNull()?.let { previews.remove(it) } ?: break
    }

    private class CachedPreview(val payload: ObjectPreviewPayload, val at: Long)

    /** Encode an item stack to an NBT compound.
     *  Returns null for empty stacks or encoding failures. */
    private fun encodeStack(stack: ItemStack, registryManager: HolderLookup.Provider): CompoundTag? {
        if (stack.isEmpty) return null
        return try {
            stack.save(registryManager) as? CompoundTag
        } catch (e: Exception) {
            CobbleMarket.LOGGER.warn("Failed to encode shared item stack: {}", e.message)
            null
        }
    }

    fun register() {
        registerC2S(SharePayload.ID, SharePayload.CODEC) { payload, p ->
            val server = p.server
            // The payload handler may run off the main thread. Party, PC, inventory and the
            // preview cache are touched only inside this task.
            server.execute {
                if (!CobbleMarketConfig.shareEnabled) {
                    sendToPlayer(p, MarketResultPayload(false, Component.translatable("cobblemarket.share.disabled")))
                    return@execute
                }
                // Plain cooldown: charge on every request, so failed sends still consume it.
                val cooldownMs = CobbleMarketConfig.shareCooldownSeconds.coerceIn(1, 3600) * 1000L
                if (!RequestThrottle.allow(p.uuid, "share", cooldownMs)) {
                    sendToPlayer(p, MarketResultPayload(false, Component.translatable("cobblemarket.share.cooldown")))
                    return@execute
                }
                // Each share gets a fresh random id, so sharing the same object twice gives two
                // cache entries and two click targets.
                val shareId = UUID.randomUUID()
                // Resolve the shared object; reply "not found" if it isn't there.
                val message = when (payload.kind) {
                    KIND_POKEMON -> pokemonShareMessage(p, shareId, payload.target)
                    KIND_ITEM -> itemShareMessage(p, shareId, payload.target)
                    KIND_IDCARD -> idCardShareMessage(p, shareId)
                    else -> null
                } ?: run {
                    sendToPlayer(p, MarketResultPayload(false, Component.translatable("cobblemarket.network.not_found")))
                    return@execute
                }
                // Send the one-line reminder to the whole server; full preview is fetched on demand.
                server.playerList.players.forEach { it.sendSystemMessage(message) }
                sendToPlayer(p, MarketResultPayload(true, Component.translatable("cobblemarket.share.success")))
            }
        }
    }

    /** Builds the public chat line for a Pokémon from the sharer's party or PC and caches its
     *  full preview. Returns null if the UUID is invalid or the Pokémon isn't found. */
    private fun pokemonShareMessage(p: ServerPlayer, shareId: UUID, rawUuid: String): Component? {
        // A target string that is not a valid UUID returns null instead of throwing.
        val uuid = runCatching { UUID.fromString(rawUuid) }.getOrNull() ?: return null
        // The party is searched before the PC, and the first Pokémon with a matching UUID wins.
        val pokemon = Cobblemon.storage.getParty(p).firstOrNull { it.uuid == uuid }
            ?: Cobblemon.storage.getPC(p).firstOrNull { it.uuid == uuid }
            ?: return null
        cachePokemonPreview(shareId, p, pokemon)
        return buildPokemonMessage(p, shareId, pokemon)
    }

    /** Builds + caches the full Pokémon preview keyed by [shareId]. */
    private fun cachePokemonPreview(shareId: UUID, p: ServerPlayer, pokemon: Pokemon) {
        cachePreview(shareId, ObjectPreviewPayload(
            shareId.toString(),
            true,
            pokemon.species.resourceIdentifier.toString(),
            pokemon.aspects.toList(),
            pokemon.shiny,
            encodeStack(pokemon.heldItem(), p.serverLevel().registryAccess()),
            "",
            null,
            null,
            1,
            heldItemVisible = pokemon.heldItemVisible,
            listing = MarketNetwork.buildListingEntryForShare(pokemon, p.uuid, p.name.string, shareId, p.server),
            isShare = true,
        ))
    }

    /** Clickable Pokémon name for normal chat: the species name renders in its type colour and
     *  clicking runs the share command for the cached preview. */
    fun hoverablePokemonName(player: ServerPlayer, pokemon: Pokemon): Component {
        // Every call caches a new preview. Calling this for each chat message adds entries that
        // are removed only by the TTL sweep or the PREVIEW_MAX eviction.
        val shareId = UUID.randomUUID()
        cachePokemonPreview(shareId, player, pokemon)
        return Component.literal("").append(pokemonNameText(pokemon))
            .withStyle { s ->
                s.withClickEvent(ClickEvent(
                    ClickEvent.Action.RUN_COMMAND,
                    "/cobblemarket share $shareId"))
            }
    }

    private fun itemShareMessage(p: ServerPlayer, shareId: UUID, rawSlot: String): Component? {
        // The target is an index into the main inventory list. A non-numeric index, an index out
        // of range or an empty slot all return null.
        val idx = rawSlot.toIntOrNull() ?: return null
        val inv = p.inventory.items
        if (idx !in inv.indices) return null
        val stack = inv[idx]
        if (stack.isEmpty) return null
        // Count sums every inventory stack that is equal for trading.
        val count = inv.filter { itemsEqualForTrading(it, stack) }.sumOf { it.count }
        cachePreview(shareId, ObjectPreviewPayload(
            shareId.toString(),
            false,
            "",
            emptyList(),
            false,
            null,
            BuiltInRegistries.ITEM.getKey(stack.item).toString(),
            encodeStack(stack, p.serverLevel().registryAccess()),
            null,
            count,
            isShare = true,
        ))
        val name = Component.literal("").append(Component.literal("[").withStyle(ChatFormatting.GRAY))
            .append(ItemNameText.rarityColoredName(stack) ?: Component.translatable(stack.item.descriptionId))
            .append(Component.literal("]").withStyle(ChatFormatting.GRAY))
        return shareMessage(p, shareId, name)
    }

    /** Like pokemon/item, only a one-line reminder goes to chat; the id-card body is cached for
     *  on-demand fetching. Returns null if the card can't be built. */
    private fun idCardShareMessage(p: ServerPlayer, shareId: UUID): Component? {
        val row = PlayerOverviewService.buildRow(p.server, p.uuid) ?: return null
        // An ID card carries no species or item data. It sends a count of 0, and its body travels
        // in idCardRow.
        cachePreview(shareId, ObjectPreviewPayload(
            shareId.toString(), false, "", emptyList(), false, null, "", null, null, 0,
            isShare = true, idCardRow = row))
        // Clickable only; the share prefix is added by shareMessage like pokemon/item.
        val name = Component.literal("")
            .append(Component.literal("[").withStyle(ChatFormatting.GRAY))
            .append(Component.translatable("cobblemarket.share.id_card_name").withStyle(ChatFormatting.GOLD))
            .append(Component.literal("]").withStyle(ChatFormatting.GRAY))
        return shareMessage(p, shareId, name)
    }

    /** Assemble the one-line reminder: `[share] <Player> [clickable name]`. Clicking runs
     *  `/cobblemarket share <id>` for the cached preview. */
    private fun buildPokemonMessage(p: ServerPlayer, shareId: UUID, pokemon: Pokemon): Component =
        shareMessage(p, shareId, pokemonNameText(pokemon))

    /** The Pokémon's name element for the share line: `[ 名字 ]` in its type colour, with a gold ★
     *  prefix for shiny. Shared by [buildPokemonMessage] and [hoverablePokemonName]. */
    private fun pokemonNameText(pokemon: Pokemon): Component {
        // The colour key is built the same way as the type's translation key, so it follows the
        // primary type.
        val typeColor = TypeTextColors.color("cobblemon.type." + pokemon.primaryType.name.lowercase())
        var text = Component.literal("")
            .append(Component.literal("[").withStyle(ChatFormatting.GRAY))
            // Species name in the primary type colour, combined with the nickname when set.
            .append(PokemonNickname.withNickname(
                Component.literal("").append(SpeciesText.translated(pokemon.species)).withStyle { it.withColor(typeColor) },
                PokemonNickname.from(pokemon)))
            .append(Component.literal("]").withStyle(ChatFormatting.GRAY))
        if (pokemon.shiny) {
            text = Component.literal("")
                .append(Component.literal("★ ").withStyle(ChatFormatting.GOLD))
                .append(text)
        } else {
            // The non-shiny text is wrapped as well, so both branches return a fresh root
            // component with the same nesting.
            text = Component.literal("").append(text)
        }
        return text
    }

    /** Wrap a name element in `share_prefix <Player> <name>`, with click-to-preview on the name. */
    private fun shareMessage(p: ServerPlayer, shareId: UUID, nameText: Component): Component {
        val clickable = Component.literal("").append(nameText).withStyle { s ->
            s.withClickEvent(ClickEvent(
                ClickEvent.Action.RUN_COMMAND,
                "/cobblemarket share $shareId"))
        }
        // The share prefix and the announcement are separate components. The prefix stays gold and
        // the announcement is styled blue.
        return Component.translatable("cobblemarket.chat.share_prefix").withStyle(ChatFormatting.GOLD)
            .append(" ")
            .append(Component.translatable("cobblemarket.chat.share_announce",
                PlayerNameText.of(p.name.string), clickable)
                .withStyle(ChatFormatting.BLUE))
    }

    private fun pokemonHover(pokemon: Pokemon, server: MinecraftServer): Component {
        val lines = mutableListOf<Component>()
        val genderTag = when (pokemon.gender.name) {
            "MALE" -> Component.translatable("cobblemarket.aspect.male")
            "FEMALE" -> Component.translatable("cobblemarket.aspect.female")
            else -> Component.literal("")
        }
        // Size suffix sits to the right of the gender icon ("♂ 巨"), with a space between
        // if a gender icon exists. Empty when size class is unknown.
        val sizeTag = PokemonSize.from(pokemon)
        var levelGenderLine = Component.translatable("cobblemarket.gui.lv").append(Component.literal(pokemon.level.toString()))
            .append(Component.literal(" ")).append(genderTag)
            .append(
                if (sizeTag.isEmpty()) Component.literal("")
                else Component.literal((if (genderTag.string.isEmpty()) "" else " ") + sizeTag)
            )
        lines.add(levelGenderLine)

        // Type — primary colored; pairs with secondary. Single-type Pokémon show only the primary.
        var typeLine = Component.translatable("cobblemarket.gui.tooltip_type")
            .append(Component.translatable("cobblemon.type.${pokemon.primaryType.name.lowercase()}")
                .withStyle { it.withColor(TypeTextColors.color("cobblemon.type.${pokemon.primaryType.name.lowercase()}")) })
        val sec = pokemon.secondaryType
        if (sec != null) {
            val secKey = "cobblemon.type.${sec.name.lowercase()}"
            // MutableComponent.append changes typeLine in place, so the return value does not need
            // to be reassigned.
            typeLine.append(Component.literal(" + ")
                .append(Component.translatable(secKey).withStyle { st -> st.withColor(TypeTextColors.color(secKey)) }))
        }
        // Tera suffix always last.
        val teraKey = "cobblemon.type.${pokemon.teraType.id.path}"
        typeLine.append(Component.translatable("cobblemarket.gui.tooltip_tera",
            Component.translatable(teraKey).withStyle { it.withColor(TypeTextColors.color(teraKey)) }))
        lines.add(typeLine)

        // Dynamax / Gigantamax line, if any.
        PokemonExtraLines.dynamax(pokemon.gmaxFactor, pokemon.dmaxLevel)?.let { lines.add(it) }

        // Nature
        lines.add(Component.translatable("cobblemarket.gui.tooltip_nature")
            .append(Component.translatable("cobblemon.nature.${pokemon.effectiveNature.name.path}")))
        // Ability
        lines.add(Component.translatable("cobblemarket.gui.tooltip_ability")
            .append(Component.translatable("cobblemon.ability.${pokemon.ability.name}")))
        // Ball
        val ballKey = "item.${pokemon.caughtBall.name.namespace}.${pokemon.caughtBall.name.path}"
        val ballId = pokemon.caughtBall.name.toString()
        lines.add(ItemNameText.ballLine(ballKey, ballId))

        // Held item — rarity-colored; if hidden, append the gray hidden hint.
        val held = pokemon.heldItem()
        if (!held.isEmpty) {
            val heldLine = Component.translatable("cobblemarket.gui.tooltip_held")
                .append(ItemNameText.rarityColoredName(held) ?: Component.translatable(held.item.descriptionId))
            if (!pokemon.heldItemVisible) heldLine.append(Component.translatable("cobblemarket.gui.held_hidden").withStyle(ChatFormatting.GRAY))
            lines.add(heldLine)
        }

        // IVs block — one line per stat: stat name and IV in the stat colour, then the EV in red.
        lines.add(Component.translatable("cobblemarket.gui.tooltip_ivs"))
        lines.add(ivLine(pokemon, Component.literal(StatNames.HP), Stats.HP, ChatFormatting.GREEN))
        lines.add(ivLine(pokemon, Component.literal(StatNames.ATK), Stats.ATTACK, ChatFormatting.RED))
        lines.add(ivLine(pokemon, Component.literal(StatNames.DEF), Stats.DEFENCE, ChatFormatting.GOLD))
        lines.add(ivLine(pokemon, Component.literal(StatNames.SP_ATK), Stats.SPECIAL_ATTACK, ChatFormatting.BLUE))
        lines.add(ivLine(pokemon, Component.literal(StatNames.SP_DEF), Stats.SPECIAL_DEFENCE, ChatFormatting.GREEN))
        lines.add(ivLine(pokemon, Component.literal(StatNames.SPEED), Stats.SPEED, ChatFormatting.LIGHT_PURPLE))

        // Friendship
        lines.add(Component.translatable("cobblemarket.gui.friendship", pokemon.friendship)
            .withStyle { st -> st.withColor(0xFF99CC) })

        // Original trainer, when there is a line to show.
        PokemonExtraLines.originalTrainer(PokemonOT.from(pokemon, server))?.let { lines.add(it) }

        // Moves — empty rows are skipped.
        val moves = MoveText.of(pokemon)
        MoveText.rows(moves).filter { it.string.isNotEmpty() }.forEach { lines.add(it) }

        // Marks — first 3 names + " +N" hint when more exist.
        if (pokemon.marks.isNotEmpty()) {
            val shown = pokemon.marks.take(MARKS_SHOWN)
            // For example, 5 marks show the first 3 followed by " +2". When there are 3 or fewer,
            // extra is 0 and no hint is added.
            val extra = pokemon.marks.size - shown.size
            var marksValue = Component.literal("")
            shown.forEachIndexed { index, ll ->
                if (index > 0) marksValue = marksValue.append(Component.translatable("cobblemarket.gui.marks_sep"))
                marksValue = marksValue.append(ll.name)
            }
            if (extra > 0) marksValue = marksValue.append(Component.literal(" +$extra"))
            lines.add(Component.translatable("cobblemarket.gui.tooltip_marks").append(marksValue))
        }

        // Lines are joined with "\n" but no newline follows the last line. An empty list gives an
        // empty component.
        return Component.literal("").also { acc ->
            lines.forEachIndexed { i, ll -> acc.append(ll); if (i < lines.size - 1) acc.append(Component.literal("\n")) }
        }
    }

    private fun itemHover(stack: ItemStack, count: Int, registryManager: HolderLookup.Provider): Component {
        val lines = mutableListOf<Component>()
        lines.add(Component.translatable("cobblemarket.auction.count").append(Component.literal(count.toString())))
        // If encoding fails, nbt is null. The count line is still returned, and only the
        // enchantment lines depend on nbt.
        val nbt = try {
            stack.save(registryManager) as? CompoundTag
        } catch (e: Exception) {
            CobbleMarket.LOGGER.warn("Failed to encode shared item: {}", e.message); null
        }
        for ((idStr, levelInt) in RecordDetail.enchantmentLevels(nbt)) {
            // An enchantment id such as "minecraft:sharpness" becomes the translation key
            // "enchantment.minecraft.sharpness".
            var ench = Component.translatable("enchantment.${idStr.replace(':', '.')}")
            ench = ench.append(Component.literal(" ${romanNumeral(levelInt)}")).withStyle(ChatFormatting.AQUA)
            lines.add(ench)
        }
        return Component.literal("").also { acc ->
            lines.forEachIndexed { i, ll -> acc.append(ll); if (i < lines.size - 1) acc.append(Component.literal("\n")) }
        }
    }

    /**
     * Levels 1 to 10 become Roman numerals. Any other level, including 0, negative or above 10, is
     * shown as plain digits.
     */
    private fun romanNumeral(v: Int): String = when (v) {
        1 -> "I"; 2 -> "II"; 3 -> "III"; 4 -> "IV"; 5 -> "V"
        6 -> "VI"; 7 -> "VII"; 8 -> "VIII"; 9 -> "IX"; 10 -> "X"
        else -> v.toString()
    }

    /** One IV row: stat name and ": iv" in the stat colour, followed by "  EV: n" in red. */
    private fun ivLine(pokemon: Pokemon, stat: Component, statKey: Stats, color: ChatFormatting): Component {
        return Component.literal("  ").append(stat)
            .append(Component.literal(": ${pokemon.ivs[statKey]}")).withStyle(color)
            .append(Component.literal("  EV: ${pokemon.evs[statKey]}").withStyle(ChatFormatting.RED))
    }
}
