/*
 * Exercises custom shops end to end through network payloads sent by an admin client and by plain
 * players. Before each test, a config is written with points enabled and naming Dev, the host is
 * started, and Dev joins as the admin client. The shop list the admin receives after each change
 * is the source of truth for assertions. Players reach a shop by using a bound NPC and then buy,
 * search or claim through payloads, with balances checked in PointsState. Requests of the same
 * kind from the same player are spaced with sleeps of 550 ms, because the request throttle would
 * otherwise drop them.
 */
package com.braronix.cobblemarket.currency

import com.braronix.cobblemarket.raw
import com.braronix.cobblemarket.got
import com.braronix.cobblemarket.network.BindCustomShopNpcPayload
import com.braronix.cobblemarket.network.BuyPointMarketEntryPayload
import com.braronix.cobblemarket.network.ClaimCustomShopPayload
import com.braronix.cobblemarket.network.ClaimCustomShopResultPayload
import com.braronix.cobblemarket.network.CreateCustomShopPayload
import com.braronix.cobblemarket.network.CustomShopAdminListPayload
import com.braronix.cobblemarket.network.CustomShopClaimStatusPayload
import com.braronix.cobblemarket.network.CustomShopCooldownStatusPayload
import com.braronix.cobblemarket.network.DeleteCustomShopPayload
import com.braronix.cobblemarket.network.MarketResultPayload
import com.braronix.cobblemarket.network.OpenCustomShopPayload
import com.braronix.cobblemarket.network.PointMarketSearchPayload
import com.braronix.cobblemarket.network.RenameCustomShopPayload
import com.braronix.cobblemarket.network.ResetCustomShopClaimPayload
import com.braronix.cobblemarket.network.ResetCustomShopCooldownPayload
import com.braronix.cobblemarket.network.SavePointMarketEntryPayload
import com.braronix.cobblemarket.network.SearchPointMarketPayload
import com.braronix.cobblemarket.network.SetCustomShopCooldownPayload
import com.braronix.cobblemarket.network.SetCustomShopDiscountPayload
import com.braronix.cobblemarket.network.SetCustomShopEnabledPayload
import com.braronix.cobblemarket.network.SetCustomShopGachaPricePayload
import com.braronix.cobblemarket.network.SetCustomShopTenPullPayload
import com.braronix.cobblemarket.network.SetCustomShopTypePayload
import com.braronix.cobblemarket.network.UnbindCustomShopNpcPayload
import com.braronix.cobblemarket.writeConfig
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

class CustomShopTest {
    @TempDir lateinit var dir: Path
    private lateinit var host: StandInHost
    private lateinit var admin: ServerPlayer

    @BeforeEach
    fun start() {
        writeConfig(dir, "Dev", extra = JsonParser.parseString("""{"pointsEnabled":true}""").asJsonObject)
        host = StandInHost(dir)
        host.start()
        Thread.sleep(550) // the request throttle is per player and kind, and outlives a test
        admin = host.joinClient("Dev")
    }

    /**
     * This reads the newest admin list keyed by shop id, and throws if the admin has not been sent
     * a list yet.
     */
    private fun shops() = admin.got<CustomShopAdminListPayload>().last().shops.associateBy { it.id }
    /**
     * The check matches any chat message whose raw text contains the key, so partial keys such as
     * "err.on_cooldown" are enough.
     */
    private fun said(p: ServerPlayer, key: String) = p.messages.any { it.raw().contains(key) }
    /**
     * Every create is the same payload kind from the same admin, so each one waits out the
     * throttle first. The display name is the id with its first letter upper-cased: "fair" becomes
     * "Fair".
     */
    private fun create(id: String, mode: String) {
        Thread.sleep(550)
        host.send(admin, CreateCustomShopPayload(id, id.replaceFirstChar(Char::uppercase), "both", "POINTS", mode))
    }

    @Test
    fun `an admin creates, sets up, binds and deletes custom shops, each change answering the refreshed list`() {
        create("fair", "normal")
        create("gifts", "claim")
        create("lucky", "gacha")
        assertEquals(mapOf("fair" to "normal", "gifts" to "claim", "lucky" to "gacha"), shops().mapValues { it.value.mode })
        // lists counts every admin list received so far. changed() is true only when exactly one
        // new list has arrived since the last call, and then moves the baseline: if before is 3
        // and a change brings the count to 4, it returns true and before becomes 4.
        val lists = { admin.got<CustomShopAdminListPayload>().size }
        var before = lists()
        fun changed() = (lists() == before + 1).also { before = lists() }

        // Each of these sends is a different payload kind, so they need no sleep between them.
        host.send(admin, RenameCustomShopPayload("fair", "Town fair")); assertTrue(changed())
        host.send(admin, SetCustomShopTypePayload("fair", "item")); assertTrue(changed())
        host.send(admin, SetCustomShopGachaPricePayload("lucky", 20)); assertTrue(changed())
        host.send(admin, SetCustomShopTenPullPayload("lucky", true)); assertTrue(changed())
        // The second argument becomes cooldownHours and the third itemCooldownHours, as the
        // assertion below shows.
        host.send(admin, SetCustomShopCooldownPayload("fair", 2, 1)); assertTrue(changed())
        host.send(admin, SetCustomShopDiscountPayload("fair", 0.1, 0.2)); assertTrue(changed())
        host.send(admin, SetCustomShopEnabledPayload("fair", false)); assertTrue(changed())
        host.send(admin, ResetCustomShopClaimPayload("gifts")); assertTrue(changed())
        host.send(admin, ResetCustomShopCooldownPayload("fair")); assertTrue(changed())
        val fair = shops().getValue("fair")
        // The whole record is compared as one list of mixed values, so a single wrong field fails
        // with every field shown.
        assertEquals(listOf("Town fair", "item", 2, 1, 0.1, 0.2, false), listOf(fair.name, fair.type, fair.cooldownHours, fair.itemCooldownHours,
            fair.purpleCardShopDiscount, fair.blackCardShopDiscount, fair.enabled))
        assertEquals(20L to true, shops().getValue("lucky").let { it.gachaPrice to it.allowTenPull })
        // The reset payloads also answer with claim and cooldown status payloads, beyond the
        // refreshed list.
        assertTrue(admin.got<CustomShopClaimStatusPayload>().isNotEmpty() && admin.got<CustomShopCooldownStatusPayload>().isNotEmpty())

        val clerk = host.spawnNpc(admin, "Clerk")
        // The NPC is identified by its UUID sent as a string.
        host.send(admin, BindCustomShopNpcPayload("fair", clerk.uuid.toString())); assertTrue(changed())
        assertEquals(listOf("Clerk"), shops().getValue("fair").npcs.map { it.customName })
        // Unbinding takes only the NPC's UUID, not the shop id.
        host.send(admin, UnbindCustomShopNpcPayload(clerk.uuid.toString())); assertTrue(changed())
        assertEquals(0, shops().getValue("fair").npcCount)
        host.send(admin, DeleteCustomShopPayload("gifts")); assertTrue(changed())
        assertEquals(setOf("fair", "lucky"), shops().keys)
        // Every change in this test, including the delete, must have reported success.
        assertTrue(admin.got<MarketResultPayload>().all { it.success })
        host.stop()
    }

    @Test
    fun `using a bound NPC opens its shop, a claim shop gives its quota once a period, a normal shop searches and keeps its cooldown`() {
        create("fair", "normal")
        Thread.sleep(550)
        // Only the item cooldown is non-zero here (2 hours), and the diamond entry below is of
        // type item, so a second buy falls inside it.
        host.send(admin, SetCustomShopCooldownPayload("fair", 0, 2))
        create("gifts", "claim")
        val clerk = host.spawnNpc(admin, "Clerk")
        val giver = host.spawnNpc(admin, "Giver")
        host.send(admin, BindCustomShopNpcPayload("fair", clerk.uuid.toString()))
        // The entry costs 5 points, and slot index 0 is given for a new entry in the fair shop.
        host.send(admin, SavePointMarketEntryPayload(0, ShopEntry("item", 5, item = ShopItemSpec("minecraft:diamond")), "fair"))
        // The next bind and save repeat kinds that were just sent, so the throttle is waited out
        // first.
        Thread.sleep(550)
        host.send(admin, BindCustomShopNpcPayload("gifts", giver.uuid.toString()))
        // A price of 0 with a stock of 2 in a claim shop makes two apples the per-period quota.
        host.send(admin, SavePointMarketEntryPayload(0, ShopEntry("item", 0, stock = 2, item = ShopItemSpec("minecraft:apple")), "gifts"))

        val alice = host.join("alice")
        PointsState.get(host.server).addBalance(alice.uuid, 100)
        // use returns true when the shop's NPC handled the interaction.
        assertTrue(host.use(alice, clerk))
        assertEquals(listOf("fair" to "normal"), alice.got<OpenCustomShopPayload>().map { it.shopId to it.shopMode })
        // The partial query "diam" must match the diamond entry, and it must be the only match.
        host.send(alice, SearchPointMarketPayload("fair", "item", "diam", emptyList()))
        val found = alice.got<PointMarketSearchPayload>().single().slots.single()
        assertEquals("minecraft:diamond", found.entry.item?.itemId)
        host.send(alice, BuyPointMarketEntryPayload(found.index, 1, "item", found.entry.entryId, "fair"))
        assertEquals(1, alice.inventory.items.filter { it.item == Items.DIAMOND }.sumOf { it.count })
        assertTrue(found.entry.entryId in alice.got<CustomShopCooldownStatusPayload>().last().slots)
        // The wait keeps the throttle from refusing the second buy, so the refusal seen must come
        // from the cooldown.
        Thread.sleep(550)
        host.send(alice, BuyPointMarketEntryPayload(found.index, 1, "item", found.entry.entryId, "fair"))
        assertTrue(said(alice, "err.on_cooldown"))
        // Worked number: 100 - 5 = 95, so only the first buy was charged.
        assertEquals(95L, PointsState.get(host.server).getBalance(alice.uuid))

        assertTrue(host.use(alice, giver))
        assertEquals("claim", alice.got<OpenCustomShopPayload>().last().shopMode)
        // The status lists one entry with its full quota of 2 before any claim.
        assertEquals(listOf(2), alice.got<CustomShopClaimStatusPayload>().last().remaining.values.toList())
        host.send(alice, ClaimCustomShopPayload("gifts"))
        assertEquals(2, alice.inventory.items.filter { it.item == Items.APPLE }.sumOf { it.count })
        assertEquals(2, alice.got<ClaimCustomShopResultPayload>().single().claimed.single().count)
        // The second claim waits out the throttle, so "claim_nothing" comes from the spent quota.
        Thread.sleep(550)
        host.send(alice, ClaimCustomShopPayload("gifts"))
        assertTrue(said(alice, "claim_nothing"))
        // The count is still 2, so nothing more was given.
        assertEquals(2, alice.inventory.items.filter { it.item == Items.APPLE }.sumOf { it.count })
        host.stop()
    }

    @Test
    fun `an NPC opens nothing unbound, refuses while its shop is closed or the player is far, and binds only within reach`() {
        create("fair", "normal")
        val clerk = host.spawnNpc(admin, "Clerk")
        val alice = host.join("alice")
        assertFalse(host.use(alice, clerk), "an unbound NPC is left to others")
        host.send(admin, BindCustomShopNpcPayload("fair", clerk.uuid.toString()))
        // Disabling the shop leaves the NPC bound, so a use is still handled but answered with the
        // closed message.
        host.send(admin, SetCustomShopEnabledPayload("fair", false))
        assertTrue(host.use(alice, clerk))
        assertTrue(said(alice, "cobblemarket.shop.closed"))
        // The enable repeats the kind sent just before, so it waits out the throttle.
        Thread.sleep(550)
        host.send(admin, SetCustomShopEnabledPayload("fair", true))
        // 12 blocks along x is already too far to open the shop, which shows up as a message and
        // no OpenCustomShopPayload.
        clerk.moveTo(clerk.dimensionId(), 12.0, 0.0, 0.0, 0f, 0f)
        assertTrue(host.use(alice, clerk))
        assertTrue(said(alice, "cobblemarket.shop.too_far"))
        assertTrue(alice.got<OpenCustomShopPayload>().isEmpty())

        val far = host.spawnNpc(admin, "Far")
        far.moveTo(far.dimensionId(), 40.0, 0.0, 0.0, 0f, 0f)
        // The bind repeats the earlier bind kind, so it waits out the throttle.
        Thread.sleep(550)
        host.send(admin, BindCustomShopNpcPayload("fair", far.uuid.toString()))
        assertEquals(false, admin.got<MarketResultPayload>().last().success)
        // The count stays at 1: the clerk is still bound and the refused bind added nothing.
        assertEquals(1, shops().getValue("fair").npcCount)
        host.stop()
    }
}
