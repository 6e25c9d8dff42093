/*
 * Tests the admin market rules: the item blacklist, item price limits, the Pokemon blacklist and
 * Pokemon price limits. The admin "Dev" adds rules, often taken from the held item. alice's sales
 * of items and freshly caught Pokemon must then be refused with the rule's reason, and allowed
 * once the rule is removed or does not match. Players without the node get no data back and change
 * nothing. Pokemon price limits are also read from a save file written before the host starts.
 */
package com.braronix.cobblemarket.market

import com.braronix.cobblemarket.got
import com.braronix.cobblemarket.network.AddHeldItemBlacklistPayload
import com.braronix.cobblemarket.network.AddHeldItemPriceLimitPayload
import com.braronix.cobblemarket.network.AddPokemonBlacklistPayload
import com.braronix.cobblemarket.network.ItemBlacklistDataPayload
import com.braronix.cobblemarket.network.ItemPriceLimitDataPayload
import com.braronix.cobblemarket.network.MarketResultPayload
import com.braronix.cobblemarket.network.PokemonPriceLimitDataPayload
import com.braronix.cobblemarket.network.RemoveItemPriceLimitPayload
import com.braronix.cobblemarket.network.RemoveItemsBlacklistPayload
import com.braronix.cobblemarket.network.RequestItemBlacklistPayload
import com.braronix.cobblemarket.network.RequestPokemonPriceLimitPayload
import com.braronix.cobblemarket.network.SellFromStoragePayload
import com.braronix.cobblemarket.network.SellItemPayload
import com.braronix.cobblemarket.raw
import com.braronix.cobblemarket.writeConfig
import com.cobblemon.mod.common.api.pokemon.stats.Stats
import java.nio.file.Files
import java.nio.file.Path
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.NbtIo
import net.minecraft.nbt.TagParser
import net.minecraft.server.level.ServerPlayer
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MarketRulesTest {
    @TempDir lateinit var dir: Path
    private lateinit var host: StandInHost

    /**
     * Starts a fresh host on the temp dir and returns the joined admin "Dev"; each test calls it
     * first.
     */
    private fun start(): ServerPlayer {
        writeConfig(dir, "Dev")
        host = StandInHost(dir)
        host.start()
        return host.joinClient("Dev")
    }

    /**
     * Newest MarketResultPayload to p as success paired with its raw key text.
     */
    private fun last(p: ServerPlayer) = p.got<MarketResultPayload>().last().let { it.success to it.message.raw() }

    /** [p] holds one [item] and sells it at [price]; the answer. */
    private fun sellItem(p: ServerPlayer, item: String, price: Int): Pair<Boolean, String> {
        host.give(p, item)
        // The item just given is taken to be in the last filled slot, which is selected as the
        // held stack.
        p.inventory.selected = p.inventory.items.indexOfLast { !it.isEmpty }
        host.send(p, SellItemPayload("minecraft:$item", CompoundTag(), 1, price))
        return last(p)
    }

    /** [p] catches [species] (shiny, with [perfect] IVs of 31 and the rest 0) and sells it at [price]; the answer. */
    private fun sellPokemon(p: ServerPlayer, species: String, price: Int, shiny: Boolean = false, perfect: Int = 0): Pair<Boolean, String> {
        val mon = host.catchPokemon(p, species, shiny = shiny)
        // Sets the first perfect stats in Stats.PERMANENT to 31 and the rest to 0, so perfect = 1
        // makes only the first one 31.
        Stats.PERMANENT.forEachIndexed { i, stat -> mon.ivs[stat] = if (i < perfect) 31 else 0 }
        host.send(p, SellFromStoragePayload(mon.uuid, price))
        return last(p)
    }

    @Test
    fun `a blacklisted held item and a price outside the item's limit are refused with the rule's reason until the rule is removed`() {
        val admin = start()
        val alice = host.join("alice")
        host.give(admin, "diamond")
        // With no arguments, the rule is taken from the admin's held diamond.
        host.send(admin, AddHeldItemBlacklistPayload())
        val rules = admin.got<ItemBlacklistDataPayload>().single().entries
        assertEquals(listOf("minecraft:diamond"), rules.map { it.itemId })
        assertEquals(false to "cobblemarket.item_blacklist.blocked", sellItem(alice, "diamond", 10))
        host.send(admin, RemoveItemsBlacklistPayload(rules))
        assertTrue(admin.got<ItemBlacklistDataPayload>().last().entries.isEmpty())
        assertTrue(sellItem(alice, "diamond", 10).first)

        // The diamond stays in slot 0; slot 1 is selected for the emerald given next.
        admin.inventory.selected = 1
        host.give(admin, "emerald")
        // A limit of 5 to 20 on the held emerald, in the primary currency.
        host.send(admin, AddHeldItemPriceLimitPayload(5, 20, "PRIMARY"))
        assertEquals(listOf(Triple("minecraft:emerald", 5, 20)), admin.got<ItemPriceLimitDataPayload>().single().entries.map { Triple(it.itemId, it.minPrice, it.maxPrice) })
        assertEquals(false to "cobblemarket.price_limit.out_of_range[5, 20]", sellItem(alice, "emerald", 30))
        host.send(admin, RemoveItemPriceLimitPayload("minecraft:emerald", null, "PRIMARY"))
        assertTrue(admin.got<ItemPriceLimitDataPayload>().last().entries.isEmpty())
        assertTrue(sellItem(alice, "emerald", 30).first)
        host.stop()
    }

    @Test
    fun `a held-item price limit of 50 to 10 is refused with its message, and one of 10 to 50 saved`() {
        val admin = start()
        host.give(admin, "emerald")
        // A minimum of 50 above a maximum of 10 is an empty range. Nothing is saved, and the
        // refusal arrives as a plain message, not a MarketResultPayload.
        host.send(admin, AddHeldItemPriceLimitPayload(50, 10, "PRIMARY"))
        assertTrue(ItemPriceLimitState.get(host.server).all.isEmpty() && admin.messages.last().raw() == "cobblemarket.price_limit.empty_range")
        host.send(admin, AddHeldItemPriceLimitPayload(10, 50, "PRIMARY"))
        assertEquals(listOf(10 to 50), ItemPriceLimitState.get(host.server).all.map { it.minPrice to it.maxPrice })
        host.stop()
    }

    @Test
    fun `Pokemon blacklist rules block by shininess and IVs with their reason, and need the node to change`() {
        val admin = start()
        val alice = host.join("alice")
        // alice has no node, so neither the rule changes nor the list request produce anything.
        host.send(alice, AddPokemonBlacklistPayload("pikachu"))
        host.send(alice, RequestItemBlacklistPayload())
        host.send(alice, AddHeldItemBlacklistPayload())
        assertTrue(PokemonBlacklistState.get(host.server).all.isEmpty() && alice.got<ItemBlacklistDataPayload>().isEmpty())

        // shinyFilter = 1 blocks only shiny pikachu; ivHp = 31 blocks eevee with a 31 HP IV.
        host.send(admin, AddPokemonBlacklistPayload("pikachu", shinyFilter = 1))
        host.send(admin, AddPokemonBlacklistPayload("eevee", ivHp = 31))
        val refused = sellPokemon(alice, "pikachu", 10, shiny = true)
        assertEquals(false, refused.first)
        assertTrue(refused.second.startsWith("cobblemarket.blacklist.blocked") && "cobblemarket.rule.shiny_only" in refused.second, refused.second)
        assertTrue(sellPokemon(alice, "pikachu", 10).first)
        // perfect = 1 sets the first stat in Stats.PERMANENT to 31, which the eevee rule catches.
        // With no stat at 31, the sale goes through.
        assertEquals(false, sellPokemon(alice, "eevee", 10, perfect = 1).first)
        assertTrue(sellPokemon(alice, "eevee", 10).first)
        host.stop()
    }

    @Test
    fun `Pokemon price limits come from the world's save, stack when several match, count perfect IVs and are listed to the node`() {
        // The save file must exist before start() so the host loads it.
        Files.createDirectories(dir.resolve("world/data"))
        // Three rules: any pikachu at 100–1000, shiny pikachu at 50–500, and eevee with v:6 capped
        // at 10. The matches below depend on their species, shiny, aspects and v fields.
        NbtIo.writeCompressed(TagParser.parseTag("""{data:{entries:[
            {species:"cobblemon:pikachu",aspects:["*"],variants:[],shiny:-1,ht:0,v:-1,min:100,max:1000,currency:"PRIMARY"},
            {species:"cobblemon:pikachu",aspects:[],variants:[],shiny:1,ht:0,v:-1,min:50,max:500,currency:"PRIMARY"},
            {species:"cobblemon:eevee",aspects:["*"],variants:[],shiny:-1,ht:0,v:6,max:10,currency:"PRIMARY"}]}}"""),
            dir.resolve("world/data/cobblemarket_pokemon_price_limits.dat"))
        val admin = start()
        val alice = host.join("alice")
        // A plain pikachu matches only the first rule, so 50 is below its minimum of 100.
        assertEquals(false to "cobblemarket.price_limit.out_of_range[100, 1000]", sellPokemon(alice, "pikachu", 50))
        val shiny = sellPokemon(alice, "pikachu", 120, shiny = true)
        // A shiny pikachu matches both rules, and they stack by sum: 100 + 50 = 150 and 1000 + 500
        // = 1500. So 120 is refused and 1200 accepted.
        assertTrue(shiny.second.contains("out_of_range[150, 1500]") && "cobblemarket.rule.shiny_only" in shiny.second, shiny.second)
        assertTrue(sellPokemon(alice, "pikachu", 1200, shiny = true).first)
        // v:6 matches only with six perfect IVs. At 6, the maximum of 10 refuses 20; at 5, the
        // rule no longer applies.
        assertEquals(false, sellPokemon(alice, "eevee", 20, perfect = 6).first)
        assertTrue(sellPokemon(alice, "eevee", 20, perfect = 5).first)

        host.send(alice, RequestPokemonPriceLimitPayload())
        host.send(admin, RequestPokemonPriceLimitPayload())
        assertTrue(alice.got<PokemonPriceLimitDataPayload>().isEmpty())
        // vCount mirrors each rule's v in file order, with -1 for the two pikachu rules.
        assertEquals(listOf(-1, -1, 6), admin.got<PokemonPriceLimitDataPayload>().single().entries.map { it.vCount })
        host.stop()
    }
}
