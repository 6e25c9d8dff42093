// Stand-in for Cobblemon's Pokemon: one Pokemon's data (species and form, level, shiny, aspects, nature,
// IVs/EVs and the stats they give, moves, ability, gender, held item, nickname, original trainer,
// custom properties and features) with an NBT save/load that round-trips.
package com.cobblemon.mod.common.pokemon

import com.cobblemon.mod.common.api.abilities.Abilities
import com.cobblemon.mod.common.api.abilities.Ability
import com.cobblemon.mod.common.api.mark.Mark
import com.cobblemon.mod.common.api.mark.Marks
import com.cobblemon.mod.common.api.pokeball.PokeBalls
import com.cobblemon.mod.common.pokeball.PokeBall
import com.cobblemon.mod.common.api.moves.MoveSet
import com.cobblemon.mod.common.api.moves.Moves
import com.cobblemon.mod.common.api.pokemon.Natures
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.api.pokemon.feature.AbstractChoiceSpeciesFeatureProvider
import com.cobblemon.mod.common.api.pokemon.feature.SpeciesFeature
import com.cobblemon.mod.common.api.pokemon.feature.SpeciesFeatures
import com.cobblemon.mod.common.api.pokemon.feature.StringSpeciesFeature
import com.cobblemon.mod.common.api.pokemon.stats.Stat
import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.api.properties.CustomPokemonProperty
import com.cobblemon.mod.common.api.types.tera.TeraType
import com.cobblemon.mod.common.api.types.tera.TeraTypes
import com.google.gson.JsonParser
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.NbtOps
import net.minecraft.nbt.StringTag
import net.minecraft.nbt.Tag
import net.minecraft.network.chat.ComponentSerialization
import net.minecraft.network.chat.MutableComponent
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.ItemStack
import java.util.UUID
import kotlin.random.Random

class Pokemon {
    /** The player whose party or PC holds this Pokémon. */
    var storeOwner: java.util.UUID? = null
    val ownerPlayer: net.minecraft.server.level.ServerPlayer? get() = storeOwner?.let { net.neoforged.neoforge.server.ServerLifecycleHooks.currentServer?.playerList?.getPlayer(it) }

    var uuid: UUID = UUID.randomUUID()

    /** Setting the species puts the Pokemon in that species' form for its current aspects, with its primary type as Tera type. */
    var species: Species = PokemonSpecies.getImplemented().first()
        set(value) {
            field = value
            teraType = TeraTypes.forElementalType(value.primaryType)
            updateAspects()
            updateForm()
        }

    var form: FormData = species.standardForm

    /**
     * The level is capped at the fixed MAX_LEVEL, where Cobblemon takes the cap from its config's
     * maximum Pokémon level.
     */
    var level: Int = 1
        set(value) { field = value.coerceIn(1, MAX_LEVEL) }

    var shiny: Boolean = false
        set(value) { field = value; updateAspects() }

    /** Aspects forced on the Pokemon from outside (form names and the like). */
    var forcedAspects: Set<String> = emptySet()
        set(value) { field = value; updateAspects() }

    /** What the Pokemon shows: the forced aspects, "shiny", and the aspects of its features. */
    var aspects: Set<String> = emptySet()
        private set

    var gender: Gender = Gender.GENDERLESS
    var nature: Nature = Natures.HARDY
    /** A nature mint's effect, overriding [nature] for stats when set. */
    var mintedNature: Nature? = null
    val effectiveNature: Nature get() = mintedNature ?: nature

    var ivs: IVs = IVs.createRandomIVs()
    var evs: EVs = EVs.createEmpty()

    val moveSet: MoveSet = MoveSet()

    var ability: Ability = Abilities.register("runaway").create(false)
        private set

    var nickname: MutableComponent? = null

    var friendship: Int = 0
        private set

    private var heldItem: ItemStack = ItemStack.EMPTY

    var originalTrainerType: OriginalTrainerType = OriginalTrainerType.NONE
        private set
    /** The original trainer: a player's UUID text, or an NPC's name. */
    var originalTrainer: String? = null
        private set
    /** The original trainer's name as last seen, when known. */
    var originalTrainerName: String? = null

    /** Properties added by other mods (flags and the like), saved as their text form. */
    val customProperties: MutableList<CustomPokemonProperty> = mutableListOf()

    /** Species features (choices such as a pattern); their aspects join [aspects] on [updateAspects]. */
    val features: MutableList<SpeciesFeature> = mutableListOf()

    var scaleModifier: Float = 1f
    val sizeCategory: PokemonSizeCategory get() = PokemonSizeCategory.fromScale(scaleModifier)

    var alpha: Boolean = false
    // Callers read it both as a property and as a call.
    val isAlpha: Boolean @JvmName("isAlphaValue") get() = alpha
    fun isAlpha(): Boolean = alpha

    var teraType: TeraType = TeraTypes.forElementalType(species.primaryType)

    var gmaxFactor: Boolean = false
    var tradeable: Boolean = true
    var heldItemVisible: Boolean = true
    val marks: MutableSet<Mark> = LinkedHashSet()
    var caughtBall: PokeBall = PokeBalls.POKE_BALL
    var dmaxLevel: Int = 0
        set(value) { field = value.coerceIn(0, MAX_DMAX_LEVEL) }

    // ---- stats ----

    /** The stat value from base stat, IV, EV, level and nature (HP has no nature effect). */
    fun getStat(stat: Stat): Int {
        val base = form.baseStats[stat] ?: 0
        val iv = ivs.getEffectiveBattleIV(stat)
        val ev = evs[stat] ?: 0
        val core = (2 * base + iv + ev / 4) * level / 100
        return if (stat == Stats.HP) core + level + 10
        else ((core + 5) * effectiveNature.modifier(stat)).toInt()
    }

    val maxHealth: Int get() = getStat(Stats.HP)
    val attack: Int get() = getStat(Stats.ATTACK)
    val defence: Int get() = getStat(Stats.DEFENCE)
    val specialAttack: Int get() = getStat(Stats.SPECIAL_ATTACK)
    val specialDefence: Int get() = getStat(Stats.SPECIAL_DEFENCE)
    val speed: Int get() = getStat(Stats.SPEED)

    val primaryType get() = form.primaryType
    val secondaryType get() = form.secondaryType

    // ---- changes ----

    fun setIV(stat: Stat, value: Int) { ivs[stat] = value }
    fun setEV(stat: Stat, value: Int) { evs[stat] = value }

    fun setFriendship(value: Int): Boolean {
        if (value !in 0..MAX_FRIENDSHIP) return false
        friendship = value
        return true
    }

    fun heldItem(): ItemStack = heldItem
    fun asRenderablePokemon(): RenderablePokemon = RenderablePokemon(species, aspects, heldItem)

    /** Gives the Pokemon [stack] to hold and returns what it held before. */
    fun swapHeldItem(stack: ItemStack, decrement: Boolean = true, save: Boolean = true): ItemStack {
        val old = heldItem
        heldItem = if (decrement) stack.split(1) else stack
        return old
    }

    fun updateAbility(ability: Ability) { this.ability = ability }

    fun setOriginalTrainer(playerId: UUID) {
        originalTrainerType = OriginalTrainerType.PLAYER
        originalTrainer = playerId.toString()
    }

    /** Brings the original trainer's shown name up to date; the stand-in keeps names as they were set. */
    fun refreshOriginalTrainer() {}

    /** An NPC (or any non-player) original trainer, kept by name. */
    fun setOriginalTrainer(name: String) {
        originalTrainerType = OriginalTrainerType.NPC
        originalTrainer = name
        originalTrainerName = name
    }

    /** Recomputes [aspects] from the forced aspects, shininess and features. */
    fun updateAspects() {
        val out = LinkedHashSet(forcedAspects)
        if (shiny) out.add("shiny")
        for (feature in features) {
            SpeciesFeatures.getFeatures().values.forEach { provider -> provider.aspectsOf(feature)?.let(out::addAll) }
        }
        aspects = out
    }

    /** Puts the Pokemon in the form of its species that its aspects select. */
    fun updateForm() { form = species.getForm(aspects) }

    /**
     * Fills in what a new Pokemon gets: random IVs, a nature, a gender by the species ratio, an ability its form
     * offers, and the latest level-up moves it knows at its level.
     */
    fun initialize(): Pokemon {
        ivs = IVs.createRandomIVs()
        nature = Natures.getRandomNature()
        gender = when {
            species.maleRatio < 0f -> Gender.GENDERLESS
            Random.nextFloat() < species.maleRatio -> Gender.MALE
            else -> Gender.FEMALE
        }
        form.abilities.filter { !it.hidden }.randomOrNull()?.let { ability = it.template.create(false) }
        initializeMoveset()
        return this
    }

    fun initializeMoveset() {
        val known = form.moves.getLevelUpMovesUpTo(level).toList().takeLast(MoveSet.MOVE_COUNT)
        moveSet.doWithoutEmitting {
            moveSet.clear()
            known.forEach { moveSet.add(it.create()) }
        }
        moveSet.update()
    }

    // ---- NBT ----

    fun saveToNBT(registryAccess: HolderLookup.Provider, nbt: CompoundTag = CompoundTag()): CompoundTag {
        nbt.putUUID("UUID", uuid)
        nbt.putString("Species", species.resourceIdentifier.toString())
        nbt.putInt("Level", level)
        nbt.putBoolean("Shiny", shiny)
        nbt.put("ForcedAspects", ListTag().also { l -> forcedAspects.forEach { l.add(StringTag.valueOf(it)) } })
        nbt.put("Features", CompoundTag().also { c ->
            features.forEach { f -> if (f is StringSpeciesFeature) c.putString(f.name, f.value) }
        })
        nbt.putString("Gender", gender.name)
        nbt.putString("Nature", nature.name.toString())
        mintedNature?.let { nbt.putString("MintedNature", it.name.toString()) }
        nbt.put("IVs", ivs.saveToNBT(CompoundTag()))
        nbt.put("HyperTrainedIVs", CompoundTag().also { c -> ivs.hyperTrainedIVs.forEach { (stat, v) -> c.putInt(stat.showdownId, v) } })
        nbt.put("EVs", evs.saveToNBT(CompoundTag()))
        nbt.put("MoveSet", ListTag().also { l ->
            moveSet.getMoves().forEach { m ->
                l.add(CompoundTag().apply { putString("MoveName", m.name); putInt("MovePP", m.currentPp) })
            }
        })
        nbt.put("Ability", CompoundTag().apply { putString("AbilityName", ability.name); putBoolean("AbilityForced", ability.forced) })
        nickname?.let { nbt.putString("Nickname", ComponentSerialization.toJson(it).toString()) }
        nbt.putInt("Friendship", friendship)
        if (!heldItem.isEmpty) nbt.put("HeldItem", heldItem.save(registryAccess))
        originalTrainer?.let { nbt.putString("PokemonOriginalTrainer", it) }
        originalTrainerName?.let { nbt.putString("PokemonOriginalTrainerName", it) }
        nbt.put("PokemonData", ListTag().also { l -> customProperties.forEach { l.add(StringTag.valueOf(it.asString())) } })
        nbt.putFloat("ScaleModifier", scaleModifier)
        nbt.putBoolean("Alpha", alpha)
        nbt.put("TeraType", TeraType.BY_IDENTIFIER_CODEC.encodeStart(NbtOps.INSTANCE, teraType).getOrThrow())
        nbt.putString("PokemonOriginalTrainerType", originalTrainerType.name)
        nbt.putBoolean("GmaxFactor", gmaxFactor)
        nbt.putInt("DmaxLevel", dmaxLevel)
        nbt.putBoolean("Tradeable", tradeable)
        nbt.putBoolean("HeldItemVisible", heldItemVisible)
        nbt.put("Marks", ListTag().also { l -> marks.forEach { l.add(StringTag.valueOf(it.identifier.toString())) } })
        nbt.putString("CaughtBall", caughtBall.name.toString())
        return nbt
    }

    fun loadFromNBT(registryAccess: HolderLookup.Provider, nbt: CompoundTag): Pokemon {
        if (nbt.hasUUID("UUID")) uuid = nbt.getUUID("UUID")
        val speciesId = ResourceLocation.tryParse(nbt.getString("Species"))
        species = speciesId?.let { PokemonSpecies.getByIdentifier(it) }
            ?: throw IllegalStateException("Unknown species: ${nbt.getString("Species")}")
        level = nbt.getInt("Level")
        features.clear()
        nbt.getCompound("Features").let { c -> c.allKeys.forEach { features.add(StringSpeciesFeature(it, c.getString(it))) } }
        val forced = nbt.getList("ForcedAspects", Tag.TAG_STRING.toInt())
        forcedAspects = (0 until forced.size).map { forced.getString(it) }.toSet()
        shiny = nbt.getBoolean("Shiny")
        gender = Gender.entries.firstOrNull { it.name == nbt.getString("Gender") } ?: Gender.GENDERLESS
        nature = ResourceLocation.tryParse(nbt.getString("Nature"))?.let { Natures.getNature(it) } ?: Natures.HARDY
        mintedNature = if (nbt.contains("MintedNature")) ResourceLocation.tryParse(nbt.getString("MintedNature"))?.let { Natures.getNature(it) } else null
        ivs = IVs().also { it.loadFromNBT(nbt.getCompound("IVs")) }
        nbt.getCompound("HyperTrainedIVs").let { c ->
            Stats.PERMANENT.forEach { stat -> if (c.contains(stat.showdownId)) ivs.hyperTrainedIVs[stat] = c.getInt(stat.showdownId) }
        }
        evs = EVs().also { it.loadFromNBT(nbt.getCompound("EVs")) }
        val moves = nbt.getList("MoveSet", Tag.TAG_COMPOUND.toInt())
        moveSet.doWithoutEmitting {
            moveSet.clear()
            for (i in 0 until moves.size) {
                val m = moves.getCompound(i)
                val template = Moves.getByName(m.getString("MoveName")) ?: continue
                moveSet.setMove(i, template.create().also { if (m.contains("MovePP")) it.currentPp = m.getInt("MovePP") })
            }
        }
        val abilityTag = nbt.getCompound("Ability")
        Abilities.get(abilityTag.getString("AbilityName"))?.let { ability = it.create(abilityTag.getBoolean("AbilityForced")) }
        nickname = nbt.getString("Nickname").takeIf { it.isNotEmpty() }?.let { ComponentSerialization.fromJson(JsonParser.parseString(it)) }
        friendship = nbt.getInt("Friendship")
        heldItem = if (nbt.contains("HeldItem")) ItemStack.parseOptional(registryAccess, nbt.getCompound("HeldItem")) else ItemStack.EMPTY
        originalTrainerType = nbt.get("PokemonOriginalTrainerType")
            ?.let { OriginalTrainerType.CODEC.parse(NbtOps.INSTANCE, it).result().orElse(null) } ?: OriginalTrainerType.NONE
        originalTrainer = nbt.getString("PokemonOriginalTrainer").takeIf { nbt.contains("PokemonOriginalTrainer") }
        originalTrainerName = nbt.getString("PokemonOriginalTrainerName").takeIf { nbt.contains("PokemonOriginalTrainerName") }
        customProperties.clear()
        val props = nbt.getList("PokemonData", Tag.TAG_STRING.toInt())
        for (i in 0 until props.size) CustomPokemonProperty.parse(props.getString(i))?.let { customProperties.add(it) }
        scaleModifier = if (nbt.contains("ScaleModifier")) nbt.getFloat("ScaleModifier") else 1f
        alpha = nbt.getBoolean("Alpha")
        teraType = nbt.get("TeraType")?.let { TeraType.BY_IDENTIFIER_CODEC.parse(NbtOps.INSTANCE, it).result().orElse(null) }
            ?: TeraTypes.forElementalType(form.primaryType)
        gmaxFactor = nbt.getBoolean("GmaxFactor")
        dmaxLevel = nbt.getInt("DmaxLevel")
        tradeable = !nbt.contains("Tradeable") || nbt.getBoolean("Tradeable")
        heldItemVisible = !nbt.contains("HeldItemVisible") || nbt.getBoolean("HeldItemVisible")
        marks.clear()
        val markList = nbt.getList("Marks", Tag.TAG_STRING.toInt())
        for (i in 0 until markList.size) ResourceLocation.tryParse(markList.getString(i))?.let { marks += Marks.register(it) }
        caughtBall = ResourceLocation.tryParse(nbt.getString("CaughtBall"))?.let { PokeBalls.getPokeBall(it) } ?: PokeBalls.POKE_BALL
        updateAspects()
        updateForm()
        return this
    }

    companion object {
        const val MAX_LEVEL = 100
        const val MAX_FRIENDSHIP = 255
        const val MAX_DMAX_LEVEL = 10

        fun loadFromNBT(registryAccess: HolderLookup.Provider, nbt: CompoundTag): Pokemon = Pokemon().loadFromNBT(registryAccess, nbt)
    }
}
