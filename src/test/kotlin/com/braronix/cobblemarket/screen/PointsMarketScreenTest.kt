package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.launch
import com.braronix.cobblemarket.playerId
import com.braronix.cobblemarket.writeConfig
import com.google.gson.JsonParser
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PointsMarketScreenTest {
    @TempDir lateinit var dir: Path

    private fun points(extra: String = "") = writeConfig(dir, "Dev", extra = JsonParser.parseString("""{"pointsEnabled":true$extra}""").asJsonObject)
    /** Launcher lines that save an entry into a shop's first slot of its kind. */
    private fun save(kind: String, price: Int, stock: Int, spec: String, shop: String = "main") =
        """send SavePointMarketEntryPayload {"index":0,"entry":{"kind":"$kind","price":$price,"stock":$stock,$spec},"shopId":"$shop"}"""
    // The market's dialogs open and close over 200 ms, and a player's shop requests are half a second apart.
    private val settle = arrayOf("tick", "wait 600", "tick 2")
    /** The launcher line by which the owner Dev gives [name] the node of the points shop's admins. */
    private fun grantShopNode(name: String) =
        """send SavePlayerPermissionsPayload {"playerUuid":"${playerId(name)}","playerName":"$name","nodes":["cobblemarket.admin.points.shop"]}"""

    @Test
    fun `an admin adds an item through the edit dialog, changes its price and removes it, and buying waits while another admin edits`() {
        points()
        val out = launch(dir, "join bob", grantShopNode("bob"), "command /market", "click Points shop", "tick 2", "wait 600", "click Items", *settle,
            "click dialog_background", *settle, "click Search", "type diamond", "tick", "click item.minecraft.diamond", "tick",
            "click #3", "type 5", "click #5", "type 10", "click Confirm", *settle, "screen",
            "rclick item.minecraft.diamond", *settle, "click #3", "key backspace", "type 8", "click Confirm", *settle, "screen",
            "as bob", """send SetShopEditingPayload {"shopId":"main","editing":true}""", "as Dev", "tick",
            "click item.minecraft.diamond", *settle, "click Buy", "tick", "screen", "click Cancel", *settle,
            "rclick item.minecraft.diamond", *settle, "click Remove", *settle, "screen", "quit")
        val (saved, added, changed, locked, removed) = out.split("screen: ")
        assertTrue("price=5, stock=10, pokemon=null, item=ShopItemSpec(itemId=minecraft:diamond" in saved, out)
        assertTrue("item \"item.minecraft.diamond\"" in added && "text \"5 " in added && "text \"×10\"" in added, added)
        assertTrue("price=8, stock=10" in added && "text \"8 " in changed, changed)
        assertTrue("text \"The shop is being edited, try again soon\"" in locked && "chat Dev: Bought" !in out, locked)
        assertTrue("chat Dev: Slot 1 cleared" in locked && "item \"item.minecraft.diamond\"" !in removed, removed)
    }

    @Test
    fun `Dev redeems a code in the shop's field and is credited, a wrong code is refused, and the records list it`() {
        points()
        val redeem = { code: String -> arrayOf("command /market", "click Points shop", "tick 2", "click Enter a points code", "type $code", "click Redeem", "tick 2", "screen") }
        val first = launch(dir, """send CreatePointCodesPayload {"amount":40,"count":1,"uses":1,"days":0,"boundName":""}""", *redeem("NOPE-NOPE-NOPE"), "quit")
        assertTrue("text \"Invalid code\"" in first.substringAfter("screen: ") && "text \"NOPE-NOPE-NOPE\"" in first, first)
        val code = Regex("codes=\\[(\\w+)]").find(first)!!.groupValues[1]
        val (_, credited, records) = launch(dir, *redeem(code), "click History", "tick 2", "screen", "quit").split("screen: ")
        assertTrue("text \"Redeemed 40 " in credited && "text \"Enter a points code\"" in credited, credited)
        assertTrue(records.startsWith("PointsRecordScreen") && "text \"+40 " in records, records)
    }

    @Test
    fun `Dev picks a top-up tier, the order shows its QR and amount, and once marked paid it waits for confirmation`() {
        points(""","pointsShopEnabled":true,"pointsShopPayQrImage":"pay.png","pointsShopTiers":[{"name":"Small","priceCents":600,"points":60,"qr":"","icon":""}]""")
        Files.createDirectories(dir.resolve("config/cobblemarket/qr"))
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("config/cobblemarket/qr/pay.png").toFile())
        val (asked, order, paid) = launch(dir, "command /market", "click Points shop", "tick 2", "click Buy", "tick 2", "click 6.00", "tick 3", "screen",
            "click I have paid", "tick 2", "screen", "quit").split("screen: ")
        assertTrue(order.startsWith("PointsRechargeScreen") && "image cobblemarket:dynamic/pay_qr" in order, order)
        assertTrue("text \"Amount due: 6.00\"" in order && "text \"Order: " in order && "<- Dev PayQrImagePayload(bytes=<" in asked, order)
        assertTrue("status=PENDING_CONFIRM" in order && "text \"Waiting for confirmation\"" in paid, paid)
    }

    @Test
    fun `using the NPC bound to a claim shop opens it under its name, the free items are claimed once and the next claim waits`() {
        points()
        val out = launch(dir, "spawn npc Giver", "command /market", "click Market admin", "click custom_shop.png", "tick", "click New shop",
            "click a-z, 0-9", "type gifts", "click Shown to players", "type Gifts", "click Claim", "click Create", "tick", "click Giver", "tick",
            save("item", 0, 2, """"item":{"itemId":"minecraft:apple"}""", "gifts"),
            "use Giver", *settle, "click Items", *settle, "screen", "click claim.png", *settle, "screen", "click claim.png", *settle, "screen", "quit")
        val (_, shop, claimed, again) = out.split("screen: ")
        assertTrue("<- Dev OpenCustomShopPayload(shopId=gifts, shopName=Gifts" in out && shop.startsWith("PointsMarketScreen"), out)
        assertTrue("text \"Gifts\"" in shop && "item \"item.minecraft.apple\"" in shop && "text \"2 left\"" in shop, shop)
        assertTrue("claimed=[ClaimedItem(" in shop && "count=2)" in shop && "text \"0 left\"" in claimed, claimed)
        assertTrue("text \"Next refresh: 23h59m\"" in claimed && "chat Dev: Nothing to claim" in claimed, claimed)
        assertTrue("text \"Next refresh: 23h59m\"" in again, again)
    }
}
