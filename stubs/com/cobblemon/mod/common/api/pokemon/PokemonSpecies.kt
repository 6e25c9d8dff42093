// Stand-in for Cobblemon's PokemonSpecies: the species registry, here a small fixed set of real species.
package com.cobblemon.mod.common.api.pokemon

import com.cobblemon.mod.common.api.abilities.Abilities
import com.cobblemon.mod.common.api.abilities.PotentialAbility
import com.cobblemon.mod.common.api.moves.Moves
import com.cobblemon.mod.common.api.pokemon.moves.Learnset
import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.api.types.ElementalType
import com.cobblemon.mod.common.api.types.ElementalTypes as T
import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Species
import com.cobblemon.mod.common.pokemon.ai.PokemonBehaviour
import com.cobblemon.mod.common.pokemon.ai.RestBehaviour
import com.cobblemon.mod.common.pokemon.ai.TimeRange
import net.minecraft.resources.ResourceLocation

object PokemonSpecies {
    private val byId = LinkedHashMap<ResourceLocation, Species>()

    /** Every loaded species, implemented or not. */
    val species: Collection<Species> get() = byId.values

    fun getImplemented(): List<Species> = byId.values.filter { it.implemented }

    fun getByIdentifier(identifier: ResourceLocation): Species? = byId[identifier]


    // ---- the data ----

    private fun stats(hp: Int, atk: Int, def: Int, spa: Int, spd: Int, spe: Int) = mapOf<com.cobblemon.mod.common.api.pokemon.stats.Stat, Int>(
        Stats.HP to hp, Stats.ATTACK to atk, Stats.DEFENCE to def,
        Stats.SPECIAL_ATTACK to spa, Stats.SPECIAL_DEFENCE to spd, Stats.SPEED to spe,
    )

    private fun abilities(vararg names: String, hidden: String? = null): List<PotentialAbility> =
        names.map { PotentialAbility(Abilities.register(it), false) } + listOfNotNull(hidden?.let { PotentialAbility(Abilities.register(it), true) })

    private fun learnset(level: Map<Int, List<String>>, tm: List<String> = emptyList(), egg: List<String> = emptyList(),
                         tutor: List<String> = emptyList(), evolution: List<String> = emptyList(), formChange: List<String> = emptyList()) =
        Learnset().also { l ->
            level.forEach { (lv, names) -> l.levelUpMoves.getOrPut(lv) { mutableListOf() }.addAll(names.map(Moves::getByNameOrDummy)) }
            l.tmMoves.addAll(tm.map(Moves::getByNameOrDummy))
            l.eggMoves.addAll(egg.map(Moves::getByNameOrDummy))
            l.tutorMoves.addAll(tutor.map(Moves::getByNameOrDummy))
            l.evolutionMoves.addAll(evolution.map(Moves::getByNameOrDummy))
            l.formChangeMoves.addAll(formChange.map(Moves::getByNameOrDummy))
        }

    private fun night(drowsy: Float = 0.3f) = PokemonBehaviour(RestBehaviour(true, TimeRange(listOf(12542..23459)), drowsy))
    private fun allDay(drowsy: Float) = PokemonBehaviour(RestBehaviour(true, TimeRange(listOf(0..23999)), drowsy))

    private fun add(
        name: String, dex: Int, primary: ElementalType, secondary: ElementalType?, baseStats: Map<com.cobblemon.mod.common.api.pokemon.stats.Stat, Int>,
        abilities: List<PotentialAbility>, moves: Learnset, maleRatio: Float = 0.5f, forms: List<FormData> = emptyList(),
        features: Set<String> = emptySet(), labels: Set<String> = emptySet(),
        behaviour: PokemonBehaviour = PokemonBehaviour(), implemented: Boolean = true,
    ) {
        val id = ResourceLocation.fromNamespaceAndPath("cobblemon", name.lowercase())
        byId[id] = Species(name, id, dex, primary, secondary, baseStats, abilities, moves, maleRatio, forms, features, labels, behaviour, implemented)
    }

    /**
     * Species are built here once, when the object is first used, unlike Cobblemon, which reads
     * them from data files on each data reload.
     */
    init {
        add("Bulbasaur", 1, T.GRASS, T.POISON, stats(45, 49, 49, 65, 65, 45), abilities("overgrow", hidden = "chlorophyll"),
            learnset(mapOf(1 to listOf("tackle", "growl"), 3 to listOf("vinewhip"), 9 to listOf("leechseed"), 12 to listOf("razorleaf")),
                tm = listOf("solarbeam", "protect", "sludgebomb", "rest"), egg = listOf("bodyslam")),
            maleRatio = 0.875f, labels = setOf("gen1", "kanto_starter"), behaviour = night())
        add("Ivysaur", 2, T.GRASS, T.POISON, stats(60, 62, 63, 80, 80, 60), abilities("overgrow", hidden = "chlorophyll"),
            learnset(mapOf(1 to listOf("tackle", "growl", "vinewhip"), 9 to listOf("leechseed"), 20 to listOf("razorleaf")),
                tm = listOf("solarbeam", "protect", "sludgebomb", "rest")),
            maleRatio = 0.875f, labels = setOf("gen1"), behaviour = night())
        add("Venusaur", 3, T.GRASS, T.POISON, stats(80, 82, 83, 100, 100, 80), abilities("overgrow", hidden = "chlorophyll"),
            learnset(mapOf(1 to listOf("tackle", "growl", "vinewhip"), 32 to listOf("razorleaf"), 50 to listOf("solarbeam")),
                tm = listOf("solarbeam", "protect", "sludgebomb", "earthquake", "hyperbeam", "rest")),
            maleRatio = 0.875f, labels = setOf("gen1"), behaviour = night(),
            forms = listOf(
                FormData("Mega", listOf("mega"), stats(80, 100, 123, 122, 120, 80), ownAbilities = abilities("thickfat")),
                FormData("Gmax", listOf("gmax")),
            ))
        add("Charmander", 4, T.FIRE, null, stats(39, 52, 43, 60, 50, 65), abilities("blaze", hidden = "solarpower"),
            learnset(mapOf(1 to listOf("scratch", "growl"), 4 to listOf("ember"), 17 to listOf("dragonclaw")),
                tm = listOf("flamethrower", "fireblast", "protect", "rest"), egg = listOf("bite")),
            maleRatio = 0.875f, labels = setOf("gen1", "kanto_starter"), behaviour = night())
        add("Charizard", 6, T.FIRE, T.FLYING, stats(78, 84, 78, 109, 85, 100), abilities("blaze", hidden = "solarpower"),
            learnset(mapOf(1 to listOf("scratch", "growl", "ember", "airslash"), 36 to listOf("dragonclaw"), 46 to listOf("flamethrower")),
                tm = listOf("flamethrower", "fireblast", "earthquake", "hyperbeam", "protect", "rest"), evolution = listOf("airslash")),
            maleRatio = 0.875f, labels = setOf("gen1"), behaviour = night(),
            forms = listOf(
                FormData("Mega-X", listOf("mega_x"), stats(78, 130, 111, 130, 85, 100), T.FIRE, T.DRAGON, abilities("toughclaws")),
                FormData("Mega-Y", listOf("mega_y"), stats(78, 104, 78, 159, 115, 100), ownAbilities = abilities("drought")),
                FormData("Gmax", listOf("gmax")),
            ))
        add("Squirtle", 7, T.WATER, null, stats(44, 48, 65, 50, 64, 43), abilities("torrent", hidden = "raindish"),
            learnset(mapOf(1 to listOf("tackle", "tailwhip"), 3 to listOf("watergun"), 15 to listOf("bite")),
                tm = listOf("surf", "icebeam", "hydropump", "protect", "rest")),
            maleRatio = 0.875f, labels = setOf("gen1", "kanto_starter"), behaviour = night())
        add("Pikachu", 25, T.ELECTRIC, null, stats(35, 55, 40, 50, 50, 90), abilities("static", hidden = "lightningrod"),
            learnset(mapOf(1 to listOf("thundershock", "tailwhip", "quickattack"), 26 to listOf("thunderbolt"), 44 to listOf("thunder")),
                tm = listOf("thunderbolt", "thunder", "irontail", "protect", "rest"), tutor = listOf("irontail")),
            labels = setOf("gen1"), behaviour = night(0.2f),
            forms = listOf(FormData("Gmax", listOf("gmax"))))
        add("Vulpix", 37, T.FIRE, null, stats(38, 41, 40, 50, 65, 65), abilities("flashfire", hidden = "drought"),
            learnset(mapOf(1 to listOf("ember", "tailwhip"), 12 to listOf("quickattack"), 40 to listOf("flamethrower")),
                tm = listOf("flamethrower", "fireblast", "protect", "rest")),
            maleRatio = 0.25f, labels = setOf("gen1"), behaviour = night(),
            forms = listOf(FormData("Alola", listOf("alolan"), ownPrimaryType = T.ICE, ownAbilities = abilities("snowcloak", hidden = "snowwarning"),
                ownMoves = learnset(mapOf(1 to listOf("powdersnow", "tailwhip"), 40 to listOf("icebeam")), tm = listOf("icebeam", "protect", "moonblast")))))
        add("Eevee", 133, T.NORMAL, null, stats(55, 55, 50, 45, 65, 55), abilities("runaway", "adaptability", hidden = "anticipation"),
            learnset(mapOf(1 to listOf("tackle", "tailwhip", "growl"), 15 to listOf("quickattack"), 30 to listOf("bite")),
                tm = listOf("shadowball", "protect", "rest"), egg = listOf("bodyslam")),
            maleRatio = 0.875f, labels = setOf("gen1"), behaviour = night(),
            forms = listOf(FormData("Gmax", listOf("gmax"))))
        add("Snorlax", 143, T.NORMAL, null, stats(160, 110, 65, 65, 110, 30), abilities("immunity", "thickfat", hidden = "gluttony"),
            learnset(mapOf(1 to listOf("tackle", "rest", "snore"), 25 to listOf("bodyslam"), 50 to listOf("hyperbeam")),
                tm = listOf("earthquake", "hyperbeam", "shadowball", "protect", "crunch")),
            maleRatio = 0.875f, labels = setOf("gen1"), behaviour = allDay(0.6f),
            forms = listOf(FormData("Gmax", listOf("gmax"))))
        add("Mewtwo", 150, T.PSYCHIC, null, stats(106, 110, 90, 154, 90, 130), abilities("pressure", hidden = "unnerve"),
            learnset(mapOf(1 to listOf("psychic", "protect"), 60 to listOf("shadowball")), tm = listOf("psychic", "shadowball", "icebeam", "thunderbolt")),
            maleRatio = -1f, labels = setOf("gen1", "legendary"),
            forms = listOf(
                FormData("Mega-X", listOf("mega_x"), stats(106, 190, 100, 154, 100, 130), T.PSYCHIC, T.FIGHTING),
                FormData("Mega-Y", listOf("mega_y"), stats(106, 150, 70, 194, 120, 140)),
            ))
        add("Vivillon", 666, T.BUG, T.FLYING, stats(80, 52, 50, 90, 50, 89), abilities("shielddust", "compoundeyes", hidden = "friendguard"),
            learnset(mapOf(1 to listOf("tackle", "powdersnow", "bugbuzz"), 30 to listOf("psychic")), tm = listOf("bugbuzz", "psychic", "protect")),
            labels = setOf("gen6"), features = setOf("wing_pattern"), behaviour = night())
        add("Pecharunt", 1025, T.POISON, T.GHOST, stats(88, 88, 160, 88, 88, 88), abilities("poisonpuppeteer"),
            learnset(mapOf(1 to listOf("shadowball", "sludgebomb"))), maleRatio = -1f, labels = setOf("gen9", "mythical"), implemented = false)
    }
}
