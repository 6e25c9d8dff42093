/*
 * Turns shop specs into live game objects: a Cobblemon Pokemon for a buyer, or item stacks sized
 * to the item's stack limit. createPokemon resolves the species first and returns null when the
 * species is unknown, when construction throws, or when feature aspects fail. It then sets level,
 * shiny and aspects, and calls initialize before applying each explicit override. After that come
 * IVs, EVs, moves, the original trainer and the held item. createItems checks the item id, parses
 * a single stack from NBT, and splits the requested count into copies.
 */
package com.braronix.cobblemarket.currency

import com.cobblemon.mod.common.api.abilities.Abilities
import com.cobblemon.mod.common.api.mark.Marks
import com.cobblemon.mod.common.api.moves.Moves
import com.cobblemon.mod.common.api.pokeball.PokeBalls
import com.cobblemon.mod.common.api.pokemon.Natures
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.api.pokemon.stats.Stat
import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.api.types.tera.TeraTypes
import com.cobblemon.mod.common.pokemon.Gender
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.stat.CobblemonStatProvider
import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.util.MoveText
import com.braronix.cobblemarket.util.PokemonTags
import com.braronix.cobblemarket.util.SpeciesText
import net.minecraft.core.HolderLookup
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.TagParser
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.item.ItemStack
import kotlin.random.Random

/**
 * 从 [ShopPokemonSpec] / [ShopItemSpec] 生成实体。
 *
 * 这里直接用 Cobblemon 的 Pokemon API。
 */
object PointMarketFactory {
    /**
     * The index order for spec.ivs and spec.evs: index 0 is HP through index 5 for SPEED, and
     * entries past index 5 are ignored.
     */
    private val PERMANENT_STATS = listOf(
        Stats.HP, Stats.ATTACK, Stats.DEFENCE,
        Stats.SPECIAL_ATTACK, Stats.SPECIAL_DEFENCE, Stats.SPEED,
    )
    private const val MOVE_SLOTS = 4

    fun createPokemon(spec: ShopPokemonSpec, buyer: ServerPlayer): Pokemon? {
        // ── 种族 ──
        val speciesId = ResourceLocation.tryParse(spec.species) ?: return null
        // An unparsable or unknown species id returns null without logging.
        val species = PokemonSpecies.getByIdentifier(speciesId) ?: return null
        val pokemon = try {
            Pokemon().also { it.species = species }
        } catch (e: Exception) {
            CobbleMarket.LOGGER.warn("Shop: cannot build pokemon of species {}: {}", spec.species, e.message)
            return null
        }

        // 形态/特征纹理（feature choices）先于等级/特性/初始化写入。
        runCatching { SpeciesText.applyFeatureAspects(pokemon, species, spec.aspects) }
            .onFailure {
                CobbleMarket.LOGGER.warn("Shop: cannot apply feature aspects for {}: {}", spec.species, it.message)
                // onFailure is inline, so this return exits createPokemon itself and discards the
                // half-built Pokemon.
                return null
            }

        // ── 等级 / 闪光 / 形态 ──
        pokemon.level = spec.level ?: 1
        // A "shiny" aspect forces shiny regardless of chance. Otherwise a shinyChance of 0.01
        // gives about 1%, and 1 or more always succeeds because nextFloat is below 1.
        val wantShiny = when {
            "shiny" in spec.aspects -> true
            spec.shinyChance > 0f -> Random.nextFloat() < spec.shinyChance
            else -> false
        }
        pokemon.shiny = wantShiny
        // 把 aspects 写进 forced_aspects；闪光单独用 .shiny 字段，这里剔掉 "shiny"。
        pokemon.forcedAspects = spec.aspects.filter { it != "shiny" }.toSet() + if (wantShiny) setOf("shiny") else emptySet()
        pokemon.updateAspects()
        pokemon.updateForm()
        // 先初始化（随机特性/招式等），再写入下面指定的性别、性格、特性、IV 与招式。
        pokemon.initialize()

        // Matches enum names case-insensitively; unknown text keeps the gender chosen by
        // initialize.
        spec.gender?.let { g -> Gender.entries.firstOrNull { it.name.equals(g, true) }?.let { pokemon.gender = it } }

        // Tries the path after ':' first, so "cobblemon:adamant" looks up "adamant". Only if that
        // fails is the whole string parsed as a location.
        spec.nature?.let { n ->
            val nature = Natures.getNature(n.substringAfter(':'))
                ?: ResourceLocation.tryParse(n)?.let { Natures.getNature(it) }
            nature?.let { pokemon.nature = it }
        }

        spec.ability?.let { applyAbility(pokemon, it) }

        spec.ball?.let { ball ->
            ResourceLocation.tryParse(ball)?.let { loc ->
                PokeBalls.getPokeBall(loc)?.let { pokemon.caughtBall = it }
            }
        }

        spec.scale?.let { pokemon.scaleModifier = it }
        if (spec.alpha) pokemon.alpha = true
        spec.teraType?.let { tera ->
            ResourceLocation.tryParse(tera)?.let { loc ->
                TeraTypes.get(loc)?.let { pokemon.teraType = it }
            }
        }
        pokemon.gmaxFactor = spec.gmaxFactor
        pokemon.dmaxLevel = spec.dmaxLevel
        pokemon.tradeable = spec.tradeable
        pokemon.heldItemVisible = spec.heldItemVisible
        PokemonTags.add(pokemon, "cobblemarket:shop")
        if (spec.illegal) PokemonTags.add(pokemon, "cobblemarket:illegal")

        // ── IV / EV ──
        spec.ivs?.forEachIndexed { i, v ->
            if (i < PERMANENT_STATS.size && v >= 0) pokemon.setIV(PERMANENT_STATS[i], v)
        }
        // 随机挑 minPerfectIvs 项属性设为满 IV（31）。
        if (spec.minPerfectIvs > 0) {
            // Picks minPerfectIvs distinct permanent stats at random and sets them to 31. This
            // runs after explicit ivs and may overwrite them, and a count above the number of
            // stats just takes all of them.
            CobblemonStatProvider.ofType(Stat.Type.PERMANENT)
                .shuffled()
                .take(spec.minPerfectIvs)
                .forEach { pokemon.setIV(it, 31) }
        }
        // Zero or negative EV entries are skipped, unlike IVs where 0 is written.
        spec.evs?.forEachIndexed { i, v ->
            if (i < PERMANENT_STATS.size && v > 0) pokemon.setEV(PERMANENT_STATS[i], v)
        }

        // ── 友好度 / 昵称 / 标记 / 招式 ──
        spec.friendship?.let { pokemon.setFriendship(it) }
        spec.nickname?.let { pokemon.nickname = Component.literal(it) }
        spec.marks.forEach { m ->
            ResourceLocation.tryParse(m)?.let { loc ->
                Marks.getByIdentifier(loc)?.let { pokemon.marks.add(it) }
            }
        }
        // Runs after species, form and initialize, so the legal move pool reflects the final form.
        applyMoves(pokemon, spec.moves)

        // 写入旧主：指定了就用指定的，否则用购买者。
        val ot = spec.originalTrainer?.takeIf { it.isNotBlank() }
        if (ot != null) {
            pokemon.setOriginalTrainer(ot)
        } else {
            pokemon.setOriginalTrainer(buyer.getUUID())
        }
        pokemon.refreshOriginalTrainer()

        // Uses the buyer's level registries; an unparsable or empty stack leaves the held item
        // from initialize unchanged.
        spec.heldItemSpec?.let { snbt ->
            parseStackSnbt(snbt, buyer.serverLevel().registryAccess())?.takeIf { !it.isEmpty }?.let {
                pokemon.swapHeldItem(it, false, false)
            }
        }

        return pokemon
    }

    /** 把字符串 ability 写进 pokemon：种族表里有这个特性则按那一条的优先级生成，否则强制生成。 */
    private fun applyAbility(pokemon: Pokemon, abilityId: String) {
        // An unknown ability id leaves the initialized ability in place.
        val template = Abilities.get(abilityId) ?: return
        val potential = pokemon.form.abilities.firstOrNull { it.template == template }
        val ability = potential?.template?.create(false, potential.priority) ?: template.create(true)
        pokemon.updateAbility(ability)
    }

    private fun applyMoves(pokemon: Pokemon, movesCsv: String) {
        val slots = MoveText.slotIds(movesCsv)
        val legal = pokemon.form.moves.allLegalMoves.toMutableList()
        // 4 个槽位：指定的招式从池里摘掉，空位从剩余合法招式池里随机抽取。
        slots.take(MOVE_SLOTS).forEach { named -> legal.removeAll { it.name == named } }
        val resolved = (0 until MOVE_SLOTS).map { i ->
            val named = slots.getOrNull(i).orEmpty()
            if (named.isNotEmpty()) {
                legal.removeAll { it.name == named }
                named
            } else if (legal.isEmpty()) {
                ""
            } else {
                // Removing each drawn move keeps slots distinct; once the pool runs out, remaining
                // slots stay "".
                legal.removeAt(Random.nextInt(legal.size)).name
            }
        }
        // Writes all slots without per-change events, then update() runs once afterwards.
        pokemon.moveSet.doWithoutEmitting {
            resolved.forEachIndexed { i, name ->
                if (name.isNotEmpty()) {
                    // Empty slots and names unknown to Moves are not written, so those slots keep
                    // whatever initialize assigned.
                    Moves.getByName(name)?.let { pokemon.moveSet.setMove(i, it.create()) }
                }
            }
        }
        pokemon.moveSet.update()
    }

    fun createItems(spec: ShopItemSpec, count: Int, registryManager: HolderLookup.Provider): List<ItemStack>? {
        // A non-positive count yields null rather than an empty list.
        if (count <= 0) return null
        val itemId = ResourceLocation.tryParse(spec.itemId) ?: return null
        if (BuiltInRegistries.ITEM.getOptional(itemId).isEmpty) return null
        val stack = try {
            val tag = CompoundTag().apply {
                putString("id", itemId.toString())
                // The template always has count 1; the real amounts are set on the copies below.
                putInt("count", 1)
                spec.componentsSpec?.takeIf { !it.isEmpty }?.let { put("components", it) }
            }
            val parsed = ItemStack.parseOptional(registryManager, tag)
            if (parsed.isEmpty) return null
            parsed
        } catch (e: Exception) {
            CobbleMarket.LOGGER.warn("Shop: cannot build item {}: {}", spec.itemId, e.message)
            return null
        }
        // coerceAtLeast(1) keeps the loop finite if an item reports a max stack size of 0.
        val maxStack = stack.maxStackSize.coerceAtLeast(1)
        return buildList {
            var left = count
            // For count 130 and maxStack 64 this yields stacks of 64, 64 and 2.
            while (left > 0) {
                val amount = minOf(left, maxStack)
                left -= amount
                add(stack.copy().also { copy -> copy.count = amount })
            }
        }
    }

    /**
     * The real stack behind a stack built for display. This code builds no display-only stacks yet,
     * so every stack is its own real stack.
     */
    fun unwrapClientFakeStack(stack: ItemStack, registries: HolderLookup.Provider): ItemStack = stack

    private fun parseStackSnbt(snbt: String, registryManager: HolderLookup.Provider): ItemStack? {
        // Malformed SNBT or a failed stack parse gives null instead of throwing.
        val tag = runCatching { TagParser.parseTag(snbt) }.getOrNull() ?: return null
        return runCatching { ItemStack.parseOptional(registryManager, tag) }.getOrNull()
    }
}
