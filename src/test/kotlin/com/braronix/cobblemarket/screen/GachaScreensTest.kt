/*
 * Tests the gacha shop screen, its pool editor and its roll history. In three cases shop() builds
 * the launch script: Dev earns RP by catching, then makes and binds the shop Lucky. In the other
 * three cases inProcess() builds Lucky on a StandInHost owned by Boss and gives Dev 100 RP, and
 * useWheel() opens the shop. Tiers are sent as strings made by writeGachaTier and read back with
 * readGachaTier. The odds follow the weights: star at 1 and rock at 3 give 25.0% and 75.0%.
 */
package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.client.ClientConfig
import com.braronix.cobblemarket.currency.GachaSpeciesPick
import com.braronix.cobblemarket.currency.GachaTier
import com.braronix.cobblemarket.currency.GachaTierKind
import com.braronix.cobblemarket.currency.PointsState
import com.braronix.cobblemarket.currency.readGachaTier
import com.braronix.cobblemarket.currency.writeGachaTier
import com.braronix.cobblemarket.drawn
import com.braronix.cobblemarket.got
import com.braronix.cobblemarket.launch
import com.braronix.cobblemarket.network.BindCustomShopNpcPayload
import com.braronix.cobblemarket.network.CreateCustomShopPayload
import com.braronix.cobblemarket.network.GachaRollResultPayload
import com.braronix.cobblemarket.network.GachaTiersPayload
import com.braronix.cobblemarket.network.RollGachaPayload
import com.braronix.cobblemarket.network.SaveGachaTiersPayload
import com.braronix.cobblemarket.permission.SavePlayerPermissionsPayload
import com.braronix.cobblemarket.press
import com.braronix.cobblemarket.raw
import com.braronix.cobblemarket.writeConfig
import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.nio.file.Path
import java.util.UUID
import kotlin.math.abs
import net.minecraft.nbt.TagParser
import net.minecraft.server.level.ServerPlayer
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class GachaScreensTest {
    @TempDir lateinit var dir: Path

    /**
     * star and rock have one species each, so the won species also names its tier.
     */
    private val star = GachaTier("star", "Star", weight = 1, color = 0xFFAA00, speciesPicks = listOf(GachaSpeciesPick("cobblemon:eevee")))
    private val rock = GachaTier("rock", "Rock", weight = 3, color = 0x44AAFF, speciesPicks = listOf(GachaSpeciesPick("cobblemon:snorlax")))

    /** Dev earns 20 RP by catching two new species, makes the gacha shop Lucky (1 RP a roll, ten-pulls on) with these tiers and binds the NPC Wheel to it. */
    private fun shop(vararg tiers: GachaTier): Array<String> {
        writeConfig(dir, "Dev", extra = JsonParser.parseString("""{"pointsEnabled":true,"pointsRewardsEnabled":true}""").asJsonObject)
        // tiers goes out as a JSON list of the NBT text strings from writeGachaTier, with no bans.
        val save = Gson().toJson(mapOf("shopId" to "lucky", "tiers" to tiers.map { writeGachaTier(it).toString() }, "bans" to emptyList<String>()))
        // The NPC's UUID is the name-based UUID of "NPC:Wheel", which must match the id the
        // spawned NPC gets. With no tiers a tick is run in place of the save.
        return arrayOf("catch pikachu", "catch bulbasaur",
            """send CreateCustomShopPayload {"id":"lucky","name":"Lucky","type":"both","currency":"POINTS","mode":"gacha","gachaPrice":1,"allowTenPull":true}""",
            "spawn npc Wheel", """send BindCustomShopNpcPayload {"shopId":"lucky","npcUuid":"${UUID.nameUUIDFromBytes("NPC:Wheel".toByteArray())}"}""",
            if (tiers.isEmpty()) "tick" else "send SaveGachaTiersPayload $save", "use Wheel", "wait 250", "tick")
    }

    @Test
    fun `a player uses the gacha NPC, sees the odds, rolls once and ten times, and a roll past their RP is refused`() {
        // 7100 ms covers the single spin. The ten-pull gets ten steps of 810 ms, each followed by
        // a tick. The last ×10 comes after "wait 600" to clear the request throttle.
        val out = launch(dir, *shop(star, rock), "screen", "click ×1", "tick", "screen", "wait 7100", "tick", "screen", "wait 4100", "hover Lucky", "tick",
            "click ×10", "tick", *Array(10) { "wait 810\ntick" }, "screen", "click Lucky", "wait 600", "click ×10", "tick", "screen", "quit")
        // Each part is what the screen showed, then what the next lines printed.
        val (opened, spinning, landed, ten, refused) = out.split("screen: ").drop(1)
        assertTrue(opened.startsWith("GachaShopScreen") && "text \"25.0%\"" in opened && "text \"75.0%\"" in opened, out)
        // The won species is taken from the single pokemon reward of the first successful roll
        // result.
        val won = Regex("""(?s)GachaRollResultPayload\(shopId=lucky, success=true, .*?rewards=\[\{kind:"pokemon",[^]]*species:"([^"]+)"[^]]*}]""").find(opened)!!.groupValues[1]
        // The roll sends a pending return of count 1, and ×1 is inactive during the spin.
        assertTrue("PendingReturnsPayload(count=1" in opened && "×1\" inactive" in spinning && "count=0" !in opened + spinning, out)
        // The spin lands on the prize, which flies out of the centre slot; then it is delivered.
        assertTrue(landed.substringAfter("×10\" [").contains("model \"$won\"") && landed.contains("<- Dev PendingReturnsPayload(count=0"), out)
        // The ten-pull makes ten pending returns, and the prizes wait to be taken with a click or
        // Enter.
        assertTrue(landed.contains("PendingReturnsPayload(count=10") && ten.contains("text \"Click or press Enter to take your prizes\""), out)
        assertEquals(10, ten.substringAfter("×10\" [").lines().count { it.startsWith("  model ") }, out)
        // 20 RP less 1 for the single roll and 10 for the ten-pull leaves 9, short of the 10
        // another ten-pull costs.
        assertTrue(ten.contains("client chat: Not enough") && ten.contains("GachaRollResultPayload(shopId=lucky, success=false"), out)
        assertTrue(refused.startsWith("GachaShopScreen") && "inactive" !in refused, out)
    }

    @Test
    fun `an admin adds a tier with an empty pool, whose roll is refused, then a tier with a weight, a colour, two species and an item, and the odds change`() {
        // The first tier, Void, is saved empty and its roll refused. Gold's field "#2" becomes 3,
        // "#5" leads to the colour picker, pikachu is clicked from the list, eevee is searched
        // for, and a diamond item is added.
        val out = launch(dir, *shop(), "click Edit pool", "tick", "click Add prize tier", "click Tier name", "type Void", "click Save", "tick",
            "click #0", "click ×1", "tick", "wait 600",
            "click Edit pool", "tick", "click Add prize tier", "click Tier name", "type Gold", "click #2", "key backspace", "type 3",
            "click #5", "click gacha_tier_color_sv", "rclick gacha_tier_color_sv", "click species.pikach", "click Search name", "type eevee",
            "tick", "click species.eevee", "click Items", "click Search items", "type diamond", "tick", "click item.minecraft.diamond",
            "click Save", "tick", "screen", "click #0", "use Wheel", "wait 250", "tick", "screen", "quit")
        val (pool, shop) = out.split("screen: ").drop(1)
        // A tier with nothing to draw refuses the roll with a chat line.
        assertTrue(out.contains("client chat: Prize tier Void has nothing to draw") && out.contains("GachaRollResultPayload(shopId=lucky, success=false"), out)
        // The last GachaTiersPayload printed before the first screen holds the saved pool.
        val saved = out.substringBefore("screen: ").lines().last { "GachaTiersPayload" in it }
        assertTrue(Regex("""name:"Gold",kind:"both",weight:3,speciesPicks:\[\{species:"cobblemon:pikachu"},\{species:"cobblemon:eevee"}],items:\[\{[^]]*itemId:"minecraft:diamond"[^]]*}],color:\d+""").containsMatchIn(saved), saved)
        // Gold has three prizes (two species and one item), so its kind is Mixed; Void has 0.
        assertTrue(pool.startsWith("GachaTierAdminScreen") && listOf("Void", "Gold", "Mixed", "3 prizes", "0 prizes").all { "text \"$it\"" in pool }, out)
        // 25.0% and 75.0% fit Void at weight 1 beside Gold at 3.
        assertTrue(shop.startsWith("GachaShopScreen") && "text \"25.0%\"" in shop && "text \"75.0%\"" in shop, out)
    }

    @Test
    fun `the shop's history button lists the rolls`() {
        // The space key takes the ten prizes before the history is opened.
        val out = launch(dir, *shop(star, rock), "click ×10", "tick", "key space", "tick", "click Lucky", "tick", "click Roll history", "tick", "screen", "quit")
        val history = out.split("screen: ")[1]
        assertTrue(history.startsWith("HistoryScreen") && "text \"Lucky\"" in history, out)
        // Ten rolls give ten history rows, each marked Gacha and bought by Dev.
        assertEquals(10, history.lines().count { it.startsWith("  text \"Gacha\" ") }, out)
        assertEquals(10, history.lines().count { it.startsWith("  text \"Buyer: Dev\"") }, out)
    }

    /** In process (one config for the whole class, as the mod reads it once): the owner Boss makes the shop Lucky as above, binds Wheel beside Dev, gives Dev 100 RP and, for [admin], the shop node. */
    private fun inProcess(admin: Boolean, vararg tiers: GachaTier, cooldownHours: Int = 0): Pair<StandInHost, ServerPlayer> {
        // The mod reads the config once per process, so every in-process case writes the same one.
        writeConfig(dir, "Boss", extra = JsonParser.parseString("""{"pointsEnabled":true}""").asJsonObject)
        val host = StandInHost(dir)
        host.start()
        Thread.sleep(550) // the request throttle is per player and kind, and outlives a test
        val dev = host.joinClient("Dev")
        val boss = host.join("Boss")
        if (admin) host.send(boss, SavePlayerPermissionsPayload(dev.uuid, "Dev", listOf("cobblemarket.admin.points.shop")))
        host.send(boss, CreateCustomShopPayload("lucky", "Lucky", "both", "POINTS", "gacha", cooldownHours = cooldownHours, gachaPrice = 1, allowTenPull = true))
        // Wheel is spawned beside Dev so that useWheel can reach it.
        host.send(boss, BindCustomShopNpcPayload("lucky", host.spawnNpc(dev, "Wheel").uuid.toString()))
        host.send(boss, SaveGachaTiersPayload("lucky", tiers.map { writeGachaTier(it).toString() }, emptyList()))
        // 100 RP covers any roll in these cases at 1 RP each.
        PointsState.get(host.server).addBalance(dev.uuid, 100)
        return host to dev
    }

    private fun StandInHost.useWheel(dev: ServerPlayer) {
        use(dev, entityNamed(dev, "Wheel")!!)
        Thread.sleep(250) // the shop's opening animation
        tick()
    }

    /**
     * The raw text of the newest chat line.
     */
    private fun StandInHost.chat() = minecraft.gui.chat.lines.last().raw()

    @Test
    fun `a single spin can be neither left nor skipped and stops with the prize in the centre slot, and with celebrations off the prize shows in the dialog`() {
        // Every species in one tier, so that the slots beside the prize seldom show the same one.
        val (host, dev) = inProcess(false, GachaTier("all", "All", speciesPicks = PokemonSpecies.species.map { GachaSpeciesPick(it.resourceIdentifier.toString()) }))
        // Party species ids, read again after the spin to see the delivered prize.
        val party = { Cobblemon.storage.getParty(dev).toList().map { it.species.resourceIdentifier.toString() } }
        val before = party()
        // This is a static client setting, so it is set back to true before the case ends.
        ClientConfig.celebrationOnMarketBuy = false
        host.useWheel(dev)
        host.press("×1")
        host.tick()
        // Escape and a click on Lucky must neither close the screen nor skip the spin.
        host.key("escape")
        host.press("Lucky")
        val screen = host.minecraft.screen as GachaShopScreen
        assertTrue(screen.isSpinActive())
        val won = TagParser.parseTag(dev.got<GachaRollResultPayload>().last().rewards.single()).getString("species")
        // The spin runs about seven seconds before it stops.
        Thread.sleep(7050)
        val middle = host.minecraft.window.guiScaledWidth / 2
        // The model drawn nearest the screen's horizontal centre must be the prize.
        assertEquals(won, host.renderFrame().screen.filter { it.kind == "model" }.minBy { abs(it.x + it.width / 2 - middle) }.label)
        host.tick(2)
        assertTrue("Click or press Enter to take your prizes" in host.drawn() && won in host.drawn(), "${host.drawn()}")
        // The prize goes straight into the party.
        assertEquals(before + won, party())
        // Enter dismisses the prize dialog.
        host.key("enter")
        assertFalse("Click or press Enter to take your prizes" in host.drawn())
        ClientConfig.celebrationOnMarketBuy = true
        host.stop()
    }

    @Test
    fun `without the shop node neither the edit-pool nor the history button shows, and a shop on cooldown refuses the roll on the screen`() {
        val (host, dev) = inProcess(false, star, rock, cooldownHours = 1)
        // The first roll is sent directly, so the one-hour cooldown is already running when the
        // screen opens.
        host.send(dev, RollGachaPayload("lucky", false))
        host.useWheel(dev)
        // Only the three roll-row buttons appear; Edit pool and Roll history are missing without
        // the node.
        assertEquals(listOf("", "×1", "×10"), host.widgets().map { host.labelOf(it).substringAfterLast(" ") })
        // About an hour remains, drawn as 59m.
        assertTrue(host.drawn().any { it.startsWith("Cooldown: 59m") }, "${host.drawn()}")
        host.press("×1")
        host.tick()
        assertTrue(host.chat().startsWith("cobblemarket.points.store.err.on_cooldown"), host.chat())
        // The refused press adds no second roll result.
        assertEquals(1, dev.got<GachaRollResultPayload>().size)
        host.stop()
    }

    @Test
    fun `the pool editor refuses a ninth tier and a nameless one, edits a tier in its place, deletes one, and an items-only pool makes an item tier`() {
        // Eight tiers, each holding eevee, fill the pool so that a ninth is refused.
        val tiers = (1..8).map { GachaTier("t$it", "T$it", speciesPicks = listOf(GachaSpeciesPick("cobblemon:eevee"))) }
        val (host, dev) = inProcess(true, *tiers.toTypedArray())
        val saved = { dev.got<GachaTiersPayload>().last().tiers.map { readGachaTier(TagParser.parseTag(it))!! } }
        host.useWheel(dev)
        host.press("Edit pool")
        host.tick()
        host.press("Add prize tier")
        assertEquals("cobblemarket.gacha.admin.too_many_tiers", host.chat())
        host.press("T2")
        host.press("Delete")
        host.tick()
        // Deleting T2 leaves the other seven ids in their order.
        assertEquals(tiers.map { it.id } - "t2", saved().map { it.id })
        // Each save waits out the request throttle before the next.
        Thread.sleep(550)
        host.press("T1")
        // "#2" is T1's weight field; its one character is replaced with 5.
        host.press("#2")
        host.key("backspace")
        host.type("5")
        host.press("Save")
        host.tick()
        // The edited tier keeps its id and its first place.
        assertEquals("t1" to 5, saved().first().let { it.id to it.weight })
        Thread.sleep(550)
        host.press("Add prize tier")
        host.press("Save")
        assertEquals("cobblemarket.gacha.admin.need_name", host.chat())
        host.press("Tier name")
        host.type("Bag")
        host.press("Items")
        host.press("Search items")
        host.type("diamond")
        host.tick()
        host.press("item.minecraft.diamond")
        host.press("Save")
        host.tick()
        // A pool of items only gives the new tier kind ITEM.
        assertEquals("Bag" to GachaTierKind.ITEM, saved().last().let { it.name to it.kind })
        host.stop()
    }
}
