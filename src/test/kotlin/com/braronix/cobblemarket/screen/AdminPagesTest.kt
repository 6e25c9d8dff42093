/*
 * Tests the permission, player overview, custom shop, top-up order and points code pages of the
 * admin hub. Two cases are launch scripts whose output is cut at each "screen" print. The third
 * runs in process on a StandInHost with points and the points shop switched on: bob pays for an
 * order, the owner grants it and then makes and revokes codes, and the test checks PointsState and
 * PointCodeState directly.
 */
package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.currency.PointCodeState
import com.braronix.cobblemarket.currency.PointsState
import com.braronix.cobblemarket.drawn
import com.braronix.cobblemarket.got
import com.braronix.cobblemarket.launch
import com.braronix.cobblemarket.network.CreatePointOrderPayload
import com.braronix.cobblemarket.network.MarkPointOrderPaidPayload
import com.braronix.cobblemarket.network.PointsShopInfoPayload
import com.braronix.cobblemarket.playerId
import com.braronix.cobblemarket.press
import com.braronix.cobblemarket.writeConfig
import com.google.gson.JsonParser
import java.nio.file.Path
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AdminPagesTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `the owner gives bob a node on the permission page and takes it away, and the overview lists the players`() {
        writeConfig(dir, "Dev")
        // Dev grants bob the Market bans node from the permission page and then removes it;
        // id_card_background opens the player overview.
        val out = launch(dir, "join bob", "join alice", "command /market", "click Market admin", "click permission.png", "tick",
            "click Player name", "type bob", "click Add", "click Market bans", "click Save", "tick", "screen",
            "click Remove", "tick", "click #0", "click id_card_background", "tick", "screen", "quit")
        val (granted, overview) = out.split("screen: ").drop(1)
        // Before the first print bob received the ban node, and with it canManage=true.
        assertTrue(out.substringBefore("screen: ").contains("<- bob PermissionSnapshotPayload(nodes=[cobblemarket.admin.ban], owner=false, canManage=true"), out)
        assertTrue(granted.startsWith("PermissionScreen") && "text \"Market bans\"" in granted, out)
        // After the removal bob's snapshot is empty with canManage=false, and the owner's list no
        // longer has any entries.
        assertTrue(granted.contains("<- bob PermissionSnapshotPayload(nodes=[], owner=false, canManage=false") && granted.contains("<- Dev PermissionListDataPayload(entries=[])"), out)
        assertTrue(overview.startsWith("PlayerOverviewScreen") && listOf("alice", "bob", "Dev").all { "text \"$it\"" in overview }, out)
    }

    @Test
    fun `an admin with the shop node creates a custom shop and binds an NPC to it, its avatar drawn`() {
        // Boss is the owner; Dev gets only the points shop node.
        writeConfig(dir, "Boss")
        // The shop id goes into the field labelled "a-z, 0-9" and the display name into "Shown to
        // players".
        val out = launch(dir, "join Boss", "as Boss",
            "send SavePlayerPermissionsPayload {\"playerUuid\":\"${playerId("Dev")}\",\"playerName\":\"Dev\",\"nodes\":[\"cobblemarket.admin.points.shop\"]}",
            "as Dev", "spawn npc Shopkeeper", "command /market", "click Market admin", "click custom_shop.png", "tick",
            "click New shop", "click a-z, 0-9", "type town", "click Shown to players", "type Town Shop", "click Create", "tick", "screen",
            "click Shopkeeper", "tick", "quit")
        // Only the first printed screen is needed: the NPC picker after the shop was created.
        val picker = out.split("screen: ")[1]
        assertTrue(out.contains("client chat: Shop town (Town Shop) created"), out)
        assertTrue(picker.startsWith("CustomShopAdminScreen") && "Bind an NPC to Town Shop" in picker && "model \"entity.cobblemon.npc\"" in picker, out)
        // npcCount=1 confirms the Shopkeeper binding was saved.
        assertTrue(picker.contains("client chat: Shop Town Shop: bound Shopkeeper") && picker.contains("npcCount=1"), out)
    }

    @Test
    fun `the owner grants bob's paid top-up order, and creates points codes and revokes one`() {
        // One tier, "Small", priced 600 cents for 60 points.
        writeConfig(dir, "Dev", extra = JsonParser.parseString("""{"pointsEnabled":true,"pointsShopEnabled":true,
            "pointsShopTiers":[{"name":"Small","priceCents":600,"points":60,"qr":"","icon":""}]}""").asJsonObject)
        val host = StandInHost(dir)
        host.start()
        val dev = host.joinClient("Dev")
        val bob = host.join("bob")
        // bob orders tier index 0, the only one.
        host.send(bob, CreatePointOrderPayload(0))
        // The order number comes from the latest shop info bob was sent.
        host.send(bob, MarkPointOrderPaidPayload(bob.got<PointsShopInfoPayload>().last().orders.single().orderNo))
        host.command(dev, "market")
        host.tick()
        host.press("Market admin")
        host.tick()
        // Exactly one points symbol is drawn on the hub, as the badge for the one pending order.
        assertTrue(host.drawn().count { it.endsWith("points_symbol.png") } == 1, "the pending-order badge: ${host.drawn()}")
        host.press("point_orders_icon")
        host.tick()
        assertTrue("bob" in host.drawn(), "${host.drawn()}")
        host.press("Handle")
        host.press("Grant")
        host.tick()
        // Granting credits the tier's 60 points to bob.
        assertEquals(60L, PointsState.get(host.server).getBalance(bob.uuid))
        assertTrue("No orders" in host.drawn(), "${host.drawn()}")

        host.press("#0")
        host.press("redeem_code_icon")
        host.tick()
        host.press("New codes")
        host.press("Points per use")
        host.type("50")
        // The fields "#2" and "#3" get 2 and 1; the check below expects two codes of 50 each.
        host.press("#2")
        host.type("2")
        host.press("#3")
        host.type("1")
        Thread.sleep(600) // the list is asked for again after the codes are made, at most twice a second
        host.press("Generate")
        host.tick()
        assertEquals(listOf(50L, 50L), PointCodeState.get(host.server).all().map { it.amount })
        host.press("Cancel")
        host.tick()
        // Revoke is pressed twice; afterwards one of the two codes is left.
        host.press("Revoke")
        host.press("Revoke")
        host.tick()
        assertEquals(1, PointCodeState.get(host.server).all().size)
        host.stop()
    }
}
