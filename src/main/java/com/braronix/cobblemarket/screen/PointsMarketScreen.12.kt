package com.braronix.cobblemarket.screen

import com.cobblemon.mod.common.client.settings.ServerSettings
import com.cobblemon.mod.common.pokemon.PokemonSizeCategory
import com.cobblemon.mod.common.pokemon.Species
import com.braronix.cobblemarket.client.CustomCloseAnimationScreen
import com.braronix.cobblemarket.currency.ShopEntry
import com.braronix.cobblemarket.currency.ShopItemSpec
import com.braronix.cobblemarket.currency.ShopPokemonSpec
import com.braronix.cobblemarket.network.SavePointMarketEntryPayload
import com.braronix.cobblemarket.platform.sendToServer
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.TagParser
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

class PointsMarketScreen(
    title: Component,
    private val shopId: String,
) : Screen(title), CustomCloseAnimationScreen {

    private var editSlot: Int = -1
    // The entry being edited; its Pokémon spec is the base for the rebuilt one.
    private var editSpecBase: ShopEntry? = null
    // Integer fields of the edit dialog; null when that field isn't shown.
    private var editLevelField: EditBox? = null     // Pokémon level
    private var editDmaxField: EditBox? = null      // Pokémon Dmax level (blank = 0)
    private var editPriceField: EditBox? = null
    private var editStockField: EditBox? = null     // blank = unlimited (-1), or 0 in the claim shop
    private var editCooldownField: EditBox? = null  // per-player cooldown, hours (0–8760)
    private var editSpecies: Species? = null
    private var editAspects: MutableList<String> = mutableListOf()
    private var editShinyText: String = ""   // shiny chance %, 0–100
    private var editGender: Int = 0
    private var editNature: String = ""      // empty = unset
    private var editAbility: String = ""    // empty = unset
    private var editBall: String = ""       // empty = Poké Ball
    private var editSize: Int = 0           // size tier (0 = normal, 1.. = the PokemonSizeCategory tiers)
    private var editAlpha: Boolean = false
    private var editTera: String = ""
    private var editGmax: Boolean = false
    private var editTradeable: Boolean = true
    private var editIllegal: Boolean = false
    private var editHeldItem: String? = null
    private var editMinIvs: Int = 0
    private var editIvText: MutableList<String> = mutableListOf()  // exact IVs (stat order); blank = unset
    private var editEvText: MutableList<String> = mutableListOf()  // starting EVs (stat order)
    private var editFriendshipText: String = ""  // blank = unset
    private var editHeldVisible: Boolean = false
    private var editOriginalTrainerText: String = ""
    private var editItemId: String = ""
    private var editItemComponents: CompoundTag? = null
    private var editMoves: String = ""
    private var editPriceText: String = ""

    // cooldown (hours) ← the edit field; blank = 0, and null (cooldown offered but not a valid
    // 0–8760 hour count) blocks the save like a bad price does.
    private fun editCooldownHours(): Int? {
        // When the field is hidden, it counts as no cooldown and never blocks the save.
        if (!slotCooldownShown()) return 0
        val trimmed = editCooldownField?.value?.trim().orEmpty()
        if (trimmed.isEmpty()) return 0
        val hours = trimmed.toIntOrNull() ?: return null
        // Out-of-range hours give null instead of being clamped, so "9000" blocks the save.
        return hours.takeIf { it in 0..8760 }
    }

    // Assembles the entry from the edit fields, or null when it can't be built (Pokémon with no
    // species / item with no item id).
    private fun buildShopEntry(): ShopEntry? {
        // In the claim shop the price comes from editPriceText (blank = 0).
        val price = if (isClaimShop()) editPriceText.trim().toLongOrNull() ?: 0L
            else editPriceField?.value?.trim()?.toLongOrNull() ?: return null
        // Also catches a negative claim-shop price; there, an unparsable price has already become
        // 0.
        if (price < 0) return null
        // Blank stock is "unlimited" (-1) by default — except the claim shop, where it's 0.
        val stockText = editStockField?.value?.trim().orEmpty()
        val stock = when {
            // Any non-blank stock text must parse as an integer, otherwise no entry is built.
            stockText.isEmpty() -> if (isClaimShop()) 0 else -1
            else -> stockText.toIntOrNull() ?: return null
        }
        val cooldown = editCooldownHours() ?: return null
        return if (isPokemonSlot()) {
            val spec = buildPokemonSpec() ?: return null
            ShopEntry(kind = "pokemon", priceCost = price, stock = stock, pokemon = spec, cooldownHours = cooldown)
        } else {
            if (editItemId.isEmpty()) return null
            ShopEntry(kind = "item", priceCost = price, stock = stock,
                item = ShopItemSpec(itemId = editItemId, components = editItemComponents),
                cooldownHours = cooldown)
        }
    }

    // Save & close: build the entry and send it to the server.
    private fun submitEdit() {
        // A missing or negative price only blocks the regular shop (free listings are allowed in the
        // claim shop).
        if (!isClaimShop()) {
            // This repeats the price parse in buildShopEntry so that a bad price gets its own
            // message before the generic failure below.
            val price = editPriceField?.value?.trim()?.toLongOrNull()
            if (price == null || price < 0L) {
                failSubmit("price_required"); return
            }
        }
        // A shown per-player cooldown must be left blank (= 0) or a whole number of hours.
        if (slotCooldownShown() && editCooldownHours() == null) {
            failSubmit("cooldown_invalid"); return
        }
        // The message here depends only on the slot type.
        val entry = buildShopEntry() ?: run {
            failSubmit(if (isPokemonSlot()) "species_required" else "item_required"); return
        }
        // Sent before the dialog closes, while editSlot still holds the slot being edited.
        SavePointMarketEntryPayload(editSlot, entry, shopId).sendToServer()
        closeEditDialog()
    }

    // Assembles the Pokémon variant from the edit fields (null if no species is chosen and there is
    // no base spec).
    private fun buildPokemonSpec(): ShopPokemonSpec? {
        val base = editSpecBase?.pokemon
        // The picked species wins; the base entry's species is only a fallback.
        val speciesId = editSpecies?.resourceIdentifier?.toString() ?: base?.species ?: return null
        // Shiny chance % → the 0..1 fraction. At 100% the shiny aspect is pinned and the chance
        // becomes 0; below that the chance is kept.
        val shinyChance = editShinyText.trim().toFloatOrNull()?.coerceIn(0f, 100f)?.let { it / 100f } ?: 0f
        // Keep the non-shiny edit aspects.
        val specAspects = editAspects.filter { it != "shiny" }.toMutableList()
        if (shinyChance >= 1f) specAspects.add("shiny")
        // Copying from the base keeps any base field that the copy below doesn't overwrite.
        val spec = base ?: ShopPokemonSpec(species = speciesId)
        // Flatten the exact-IV fields; any value ≥ 0 builds the exact-IV set,
        // all blank/-1 leaves ivs null.
        val ivList = editIvText.map { it.trim().toIntOrNull()?.coerceIn(0, 31) ?: -1 }
        // Blank or unparsable slots stay as -1 so every value keeps its stat position; the list is
        // kept only if at least one slot holds a real IV.
        val ivs = if (ivList.any { it >= 0 }) ivList else null
        // Flatten the EV fields; all 0 leaves evs null.
        val evList = editEvText.map { it.trim().toIntOrNull()?.coerceIn(0, 252) ?: 0 }
        val evs = if (evList.any { it > 0 }) evList else null
        // A blank or non-numeric level becomes null rather than a default.
        return spec.copy(
            species = speciesId,
            aspects = specAspects,
            nature = editNature.ifEmpty { null },
            shinyChance = if (shinyChance >= 1f) 0f else shinyChance,
            level = editLevelField?.value?.trim()?.toIntOrNull(),
            gender = GENDER_VALUES.getOrNull(editGender)?.takeIf { it.isNotEmpty() },
            holdItem = editHeldItem,
            minIvs = if (ivs != null) 0 else editMinIvs, ivs = ivs, evs = evs,
            ability = editAbility.ifEmpty { null }, isAlpha = editAlpha, isGigantamax = editGmax,
            teraTypeName = editTera.ifEmpty { null }, maxDynamaxLevel = editDmaxField?.value?.trim()?.toIntOrNull() ?: 0,
            lastCaughtBallName = editBall.ifEmpty { "cobblemon:poke_ball" },
            heldVisible = editHeldVisible,
            tradeable = editTradeable,
            scale = sizeScale(),
            friendship = editFriendshipText.trim().toIntOrNull()?.coerceIn(0, 255),
            markKeys = effectiveMarks(), moves = editMoves, illegal = editIllegal,
            original_trainer = editOriginalTrainerText.trim().ifEmpty { null },
        )
    }

    // The edit's rendered size scale for the chosen tier — the midpoint of that
    // PokemonSizeCategory's band (so the Pokémon actually scales to the tier). null = normal size.
    private fun sizeScale(): Float? {
        // editSize 0 looks up index -1, and getOrNull turns that (or any index past the last tier)
        // into null, so the scale is left unset.
        val tier = PokemonSizeCategory.entries.getOrNull(editSize - 1) ?: return null // 0=normal, 1..=tiers
        val min = ServerSettings.pokemonIntrinsicSizeMin
        val max = ServerSettings.pokemonIntrinsicSizeMax
        // Every tier gets an equal share of the server's intrinsic size range.
        val bandWidth = (max - min) / PokemonSizeCategory.entries.size
        // Places the scale at the middle of its tier's band. With min 0.5, max 1.5 and four tiers,
        // the band is 0.25 wide and tier ordinal 1 gives 0.5 + 0.25 × 1.5 = 0.875.
        return min + bandWidth * (tier.ordinal + 0.5f)
    }

    // Picker tier for a Pokémon's saved scale (0 = normal / no scale). The inverse of sizeScale().
    private fun sizeIndexOf(scale: Float?): Int =
        scale?.let { PokemonSizeCategory.fromScale(it).ordinal + 1 } ?: 0

    // Human-readable label for a held-item snbt: the item's display name, or its id when the item
    // is unknown. Empty string when the snbt can't be parsed.
    private fun heldItemLabel(snbt: String): String {
        // Any failure while parsing or looking up the item gives an empty label.
        return try {
            val tag = TagParser.parseTag(snbt)
            val id = tag.getString("id")
            val item = BuiltInRegistries.ITEM.getOptional(ResourceLocation.tryParse(id)).orElse(null)
            // An id that is not in the item registry is shown as the raw id text.
            item?.descriptionId?.let { Component.translatable(it).string } ?: id
        } catch (t: Throwable) {
            ""
        }
    }

    private companion object {
        /**
         * Indexed by editGender. Index 0 maps to "", which buildPokemonSpec turns into a null
         * gender, so it stays unset.
         */
        private val GENDER_VALUES = listOf("", "male", "female")
    }

}
