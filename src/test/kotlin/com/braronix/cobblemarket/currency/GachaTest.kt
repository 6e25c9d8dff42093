/*
 * Tests gacha rolls in a custom shop that is bound to an NPC. Before each test, points are
 * enabled, Dev joins as the admin, a gacha shop "lucky" is created at 10 points a roll with
 * ten-pulls allowed, and an NPC spawned by the admin is bound to it. Tiers and bans travel as NBT
 * strings. Rewards wait as pending returns until the player confirms delivery; Pokémon rewards are
 * then counted across party and PC, and shinies can be announced to other players. Failures are
 * checked for no charge and nothing given.
 */
package com.braronix.cobblemarket.currency

import com.braronix.cobblemarket.raw
import com.braronix.cobblemarket.got
import com.braronix.cobblemarket.network.AnnounceGachaShinyPayload
import com.braronix.cobblemarket.network.BindCustomShopNpcPayload
import com.braronix.cobblemarket.network.ConfirmGachaDeliveryPayload
import com.braronix.cobblemarket.network.CreateCustomShopPayload
import com.braronix.cobblemarket.network.GachaRollResultPayload
import com.braronix.cobblemarket.network.GachaTiersPayload
import com.braronix.cobblemarket.network.PendingReturnsPayload
import com.braronix.cobblemarket.network.RequestGachaTiersPayload
import com.braronix.cobblemarket.network.RollGachaPayload
import com.braronix.cobblemarket.network.SaveGachaTiersPayload
import com.braronix.cobblemarket.network.SetCustomShopTenPullPayload
import com.braronix.cobblemarket.writeConfig
import com.cobblemon.mod.common.Cobblemon
import com.google.gson.JsonParser
import java.nio.file.Path
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.item.Items
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class GachaTest {
    @TempDir lateinit var dir: Path
    private lateinit var host: StandInHost
    private lateinit var admin: ServerPlayer

    /**
     * With shinyChance 1f, every Pokémon from this tier is shiny. Its picks are Eevee and Snorlax,
     * and Snorlax is banned below.
     */
    private val star = GachaTier("star", "Star", GachaTierKind.POKEMON, weight = 1, shinyChance = 1f,
        speciesPicks = listOf(GachaSpeciesPick("cobblemon:eevee"), GachaSpeciesPick("cobblemon:snorlax")))
    /**
     * Both tiers have weight 1, so a roll may land on either, and the test counts item and Pokémon
     * rewards without fixing how many of each.
     */
    private val bag = GachaTier("bag", "Bag", GachaTierKind.ITEM, weight = 1, items = listOf(GachaItemPick(ShopItemSpec("minecraft:diamond"))))
    // Cobblemon's stand-in store keeps parties for the whole process, so each test has its own players.
    private val snorlaxBan = writeGachaBan(GachaBan("cobblemon:snorlax")).toString()

    @BeforeEach
    fun start() {
        writeConfig(dir, "Dev", extra = JsonParser.parseString("""{"pointsEnabled":true}""").asJsonObject)
        host = StandInHost(dir)
        host.start()
        Thread.sleep(550) // the request throttle is per player and kind, and outlives a test
        admin = host.joinClient("Dev")
        // Each shop is bound to a fresh NPC spawned at the admin, so rolls by players who join
        // nearby pass the reach check.
        host.send(admin, CreateCustomShopPayload("lucky", "Lucky", "both", "POINTS", "gacha", gachaPrice = 10, allowTenPull = true))
        host.send(admin, BindCustomShopNpcPayload("lucky", host.spawnNpc(admin, "Wheel").uuid.toString()))
    }

    /**
     * The player joins and is given the stated points at once.
     */
    private fun player(name: String, rp: Long) = host.join(name).also { PointsState.get(host.server).addBalance(it.uuid, rp) }
    private fun rp(p: ServerPlayer) = PointsState.get(host.server).getBalance(p.uuid)
    /**
     * The party and the PC are counted together, so delivered Pokémon are found wherever they were
     * stored.
     */
    private fun monsOf(p: ServerPlayer) = Cobblemon.storage.getParty(p).toList() + Cobblemon.storage.getPC(p).toList()

    @Test
    fun `an admin saves tiers and bans, a player rolls once and ten times, takes the rewards and the shinies are announced`() {
        // Tiers and bans are serialised to NBT strings, and they are read back below with
        // TagParser.
        host.send(admin, SaveGachaTiersPayload("lucky", listOf(star, bag).map { writeGachaTier(it).toString() }, listOf(snorlaxBan)))
        host.send(admin, RequestGachaTiersPayload("lucky"))
        val saved = admin.got<GachaTiersPayload>()
        // Two payloads arrive, one answering the save and one answering the request.
        assertEquals(2, saved.size)
        assertEquals(listOf("star", "bag"), saved.last().tiers.map { readGachaTier(net.minecraft.nbt.TagParser.parseTag(it))!!.id })
        assertEquals(listOf(snorlaxBan), saved.last().bans)

        // Worked numbers: 115 - 10 for one roll - 100 for a ten-pull leaves 5 points, matching the
        // balance checked below.
        val alice = player("alice", 115)
        val bob = host.join("bob")
        host.send(alice, RollGachaPayload("lucky", false))
        host.send(alice, AnnounceGachaShinyPayload())
        Thread.sleep(550)
        host.send(alice, RollGachaPayload("lucky", true))
        val rolls = alice.got<GachaRollResultPayload>()
        assertEquals(listOf(true to 1, true to 10), rolls.map { it.success to it.rewards.size })
        assertEquals(5L, rp(alice))
        assertEquals(10, alice.got<PendingReturnsPayload>().last().count, "the first roll's reward was taken when the second came")

        host.send(alice, ConfirmGachaDeliveryPayload())
        assertEquals(0, alice.got<PendingReturnsPayload>().last().count)
        // A reward string containing kind:"item" is counted as an item, and any other as a
        // Pokémon.
        val kinds = rolls.flatMap { it.rewards }.map { if ("kind:\"item\"" in it) "item" else "pokemon" }
        val mons = monsOf(alice)
        assertEquals(kinds.count { it == "pokemon" }, mons.size)
        // Snorlax is banned, so every delivered Pokémon is a shiny Eevee.
        assertTrue(mons.all { it.shiny && it.species.resourceIdentifier.toString() == "cobblemon:eevee" })
        assertEquals(kinds.count { it == "item" }, alice.inventory.items.filter { it.item == Items.DIAMOND }.sumOf { it.count })

        host.send(alice, AnnounceGachaShinyPayload())
        // Bob sees one shiny_gacha message for each delivered Pokémon, all of which are shiny.
        assertEquals(mons.size, bob.messages.count { it.raw().contains("shiny_gacha") })

        Thread.sleep(550)
        // With 5 points left against a price of 10, the roll fails and the balance stays 5.
        host.send(alice, RollGachaPayload("lucky", false))
        assertFalse(alice.got<GachaRollResultPayload>().last().success)
        assertTrue(alice.messages.last().raw().contains("err.not_enough_points"))
        assertEquals(5L, rp(alice))
        host.stop()
    }

    @Test
    fun `a roll needs the NPC near, ten pulls need the shop's leave, and a tier with nothing left to give charges nothing`() {
        // The only pick in this tier is the banned Snorlax, so the tier has nothing to give.
        host.send(admin, SaveGachaTiersPayload("lucky", listOf(writeGachaTier(star.copy(speciesPicks = listOf(GachaSpeciesPick("cobblemon:snorlax")))).toString()), listOf(snorlaxBan)))
        val carol = player("carol", 200)
        host.send(carol, RollGachaPayload("lucky", false))
        assertTrue(carol.messages.last().raw().contains("cobblemarket.gacha.err.empty_tier"))
        host.send(admin, SetCustomShopTenPullPayload("lucky", false))
        // The wait lets this roll through the throttle after the earlier roll.
        Thread.sleep(550)
        host.send(carol, RollGachaPayload("lucky", true))
        // The teleport puts carol 30 blocks along x from where she joined, near the NPC.
        carol.connection.teleport(30.0, 0.0, 0.0, 0f, 0f)
        Thread.sleep(550)
        host.send(carol, RollGachaPayload("lucky", false))
        assertTrue(carol.messages.last().raw().contains("err.too_far"))
        // All three rolls fail, carol's 200 points are untouched and she gets no Pokémon.
        assertEquals(3, carol.got<GachaRollResultPayload>().count { !it.success })
        assertEquals(200L, rp(carol))
        assertTrue(monsOf(carol).isEmpty())
        host.stop()
    }
}
