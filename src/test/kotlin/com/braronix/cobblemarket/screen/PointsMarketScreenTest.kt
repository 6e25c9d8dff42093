/*
 * Checks the points market screens end to end, either with scripted `launch` runs whose output is
 * split at each `screen: ` dump, or with a host started in this process whose client is pressed
 * and ticked here. Every test first writes a config with points on through `points`. The
 * in-process tests then send shop payloads as Dev, credit his balance, and read his inventory,
 * party and balance after each buy. A player's shop requests are throttled half a second apart, so
 * the tests sleep 550–600 ms between requests that must all go through, and the host started in
 * process is stopped after each test.
 */
package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.currency.PointMarketService
import com.braronix.cobblemarket.currency.PointsState
import com.braronix.cobblemarket.currency.ShopEntry
import com.braronix.cobblemarket.currency.ShopItemSpec
import com.braronix.cobblemarket.currency.ShopPokemonSpec
import com.braronix.cobblemarket.drawn
import com.braronix.cobblemarket.got
import com.braronix.cobblemarket.launch
import com.braronix.cobblemarket.network.BindCustomShopNpcPayload
import com.braronix.cobblemarket.network.CreateCustomShopPayload
import com.braronix.cobblemarket.network.PointsConfigPayload
import com.braronix.cobblemarket.network.RequestPointsConfigPayload
import com.braronix.cobblemarket.network.RequestOpenCustomShopPayload
import com.braronix.cobblemarket.network.SavePointMarketEntryPayload
import com.braronix.cobblemarket.network.ShopEditLockPayload
import com.braronix.cobblemarket.network.UpdatePointMarketStockPayload
import com.braronix.cobblemarket.payloadFrom
import com.braronix.cobblemarket.playerId
import com.braronix.cobblemarket.press
import com.braronix.cobblemarket.raw
import com.braronix.cobblemarket.writeConfig
import com.cobblemon.mod.common.Cobblemon
import com.google.gson.JsonParser
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.item.Item
import net.minecraft.world.item.Items
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PointsMarketScreenTest {
    /**
     * Each test gets a fresh directory for `writeConfig`, `launch` and the host, so no config or
     * saved world carries over between tests; in-process state such as the request throttles does.
     */
    @TempDir lateinit var dir: Path

    private lateinit var host: StandInHost

    @AfterEach
    fun stop() { if (::host.isInitialized) host.stop() }

    /** Starts the host in process with points on; Dev, the owner, is its client. */
    private fun inProcess(): ServerPlayer {
        points()
        host = StandInHost(dir)
        host.start()
        Thread.sleep(550) // the request throttles are per player and outlive a test
        return host.joinClient("Dev")
    }
    /** Presses what the screen shows as [label] and lets the dialog it opens or closes settle. */
    private fun click(label: String) {
        host.press(label)
        settle()
    }
    /**
     * The 300 ms wait outlasts a dialog's 200 ms open or close; the tick before it lets the client
     * act on the press, and the two after let the screen draw the finished state.
     */
    private fun settle() {
        host.tick()
        Thread.sleep(300)
        host.tick(2)
    }
    /**
     * Sums stack sizes over all stacks of [item] in the inventory's item list, so stacks of 64 and
     * 3 count as 67, and an item not held counts 0.
     */
    private fun count(p: ServerPlayer, item: Item) = p.inventory.items.filter { it.item == item }.sumOf { it.count }
    private fun balance(p: ServerPlayer) = PointsState.get(host.server).getBalance(p.uuid)

    /**
     * [extra] is pasted raw after `"pointsEnabled":true` inside the braces, so it must start with
     * a comma, as in `,"pointsShopEnabled":true`, or the JSON will not parse.
     */
    private fun points(extra: String = "") = writeConfig(dir, "Dev", extra = JsonParser.parseString("""{"pointsEnabled":true$extra}""").asJsonObject)
    // The market's dialogs open and close over 200 ms, and a player's shop requests are half a second apart.
    private val settle = arrayOf("tick", "wait 600", "tick 2")
    /** The launcher line by which the owner Dev gives [name] the node of the points shop's admins. */
    private fun grantShopNode(name: String) =
        """send SavePlayerPermissionsPayload {"playerUuid":"${playerId(name)}","playerName":"$name","nodes":["cobblemarket.admin.points.shop"]}"""

    @Test
    fun `an admin adds an item through the edit dialog, changes its price and removes it, and buying waits while another admin edits`() {
        points()
        // Bob joins and gets the node. Dev adds a diamond through the empty slot's dialog, with
        // the price in #3 and the stock in #5, then right-clicks it to edit; there one backspace
        // clears the 5 before the 8 is typed. Bob then marks the main shop as being edited, so
        // Dev's buy is met by the lock message, and after cancelling Dev removes the entry.
        val out = launch(dir, "join bob", grantShopNode("bob"), "command /market", "click Points shop", "tick 2", "wait 600", "click Items", *settle,
            "click dialog_background", *settle, "click Search", "type diamond", "tick", "click item.minecraft.diamond", "tick",
            "click #3", "type 5", "click #5", "type 10", "click Confirm", *settle, "screen",
            "rclick item.minecraft.diamond", *settle, "click #3", "key backspace", "type 8", "click Confirm", *settle, "screen",
            "as bob", """send SetShopEditingPayload {"shopId":"main","editing":true}""", "as Dev", "tick",
            "click item.minecraft.diamond", *settle, "click Buy", "tick", "screen", "click Cancel", *settle,
            "rclick item.minecraft.diamond", *settle, "click Remove", *settle, "screen", "quit")
        // Four dumps give five pieces; each piece starts with one dump and runs on to the next, so
        // anything logged after a dump, such as the price change's save or the removal's chat,
        // lands in that dump's piece.
        val (saved, added, changed, locked, removed) = out.split("screen: ")
        assertTrue("price=5, stock=10, pokemon=null, item=ShopItemSpec(itemId=minecraft:diamond" in saved, out)
        assertTrue("item \"item.minecraft.diamond\"" in added && "text \"5 " in added && "text \"×10\"" in added, added)
        assertTrue("price=8, stock=10" in added && "text \"8 " in changed, changed)
        // The lock text shows on the buy dialog, and no purchase goes through anywhere in the run.
        assertTrue("text \"The shop is being edited, try again soon\"" in locked && "chat Dev: Bought" !in out, locked)
        assertTrue("chat Dev: Slot 1 cleared" in locked && "item \"item.minecraft.diamond\"" !in removed, removed)
    }

    @Test
    fun `Dev redeems a code in the shop's field and is credited, a wrong code is refused, and the records list it`() {
        points()
        val redeem = { code: String -> arrayOf("command /market", "click Points shop", "tick 2", "click Enter a points code", "type $code", "click Redeem", "tick 2", "screen") }
        // Creates one 40-point code with a single use and zero days, then tries a code that does
        // not exist.
        val first = launch(dir, """send CreatePointCodesPayload {"amount":40,"count":1,"uses":1,"days":0,"boundName":""}""", *redeem("NOPE-NOPE-NOPE"), "quit")
        assertTrue("text \"Invalid code\"" in first.substringAfter("screen: ") && "text \"NOPE-NOPE-NOPE\"" in first, first)
        // The created code is read back from the logged `codes=[...]` list.
        val code = Regex("codes=\\[(\\w+)]").find(first)!!.groupValues[1]
        // A second run on the same directory still has the code made in the first; it redeems that
        // code, then opens the history.
        val (_, credited, records) = launch(dir, *redeem(code), "click History", "tick 2", "screen", "quit").split("screen: ")
        assertTrue("text \"Redeemed 40 " in credited && "text \"Enter a points code\"" in credited, credited)
        assertTrue(records.startsWith("PointsRecordScreen") && "text \"+40 " in records, records)
    }

    @Test
    fun `Dev picks a top-up tier, the order shows its QR and amount, and once marked paid it waits for confirmation`() {
        points(""","pointsShopEnabled":true,"pointsShopPayQrImage":"pay.png","pointsShopTiers":[{"name":"Small","priceCents":600,"points":60,"qr":"","icon":""}]""")
        // An 8×8 PNG is written under `config/cobblemarket/qr`, so the QR file named in the config
        // exists when the order is shown.
        Files.createDirectories(dir.resolve("config/cobblemarket/qr"))
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("config/cobblemarket/qr/pay.png").toFile())
        val (asked, order, paid) = launch(dir, "command /market", "click Points shop", "tick 2", "click Buy", "tick 2", "click 6.00", "tick 3", "screen",
            "click I have paid", "tick 2", "screen", "quit").split("screen: ")
        assertTrue(order.startsWith("PointsRechargeScreen") && "image cobblemarket:dynamic/pay_qr" in order, order)
        // The QR bytes reach Dev before the order screen is dumped, so they show up in `asked`.
        assertTrue("text \"Amount due: 6.00\"" in order && "text \"Order: " in order && "<- Dev PayQrImagePayload(bytes=<" in asked, order)
        assertTrue("status=PENDING_CONFIRM" in order && "text \"Waiting for confirmation\"" in paid, paid)
    }

    @Test
    fun `using the NPC bound to a claim shop opens it under its name, the free items are claimed once and the next claim waits`() {
        points()
        // Dev spawns the NPC, creates shop `gifts`, shown as Gifts, in claim mode, and binds it by
        // clicking Giver. He then saves a free apple entry with stock 2 at index 0 before using
        // the NPC.
        val out = launch(dir, "spawn npc Giver", "command /market", "click Market admin", "click custom_shop.png", "tick", "click New shop",
            "click a-z, 0-9", "type gifts", "click Shown to players", "type Gifts", "click Claim", "click Create", "tick", "click Giver", "tick",
            """send SavePointMarketEntryPayload {"index":0,"entry":{"kind":"item","price":0,"stock":2,"item":{"itemId":"minecraft:apple"}},"shopId":"gifts"}""",
            "use Giver", *settle, "click Items", *settle, "screen", "click claim.png", *settle, "screen", "click claim.png", *settle, "screen", "quit")
        val (_, shop, claimed, again) = out.split("screen: ")
        assertTrue("<- Dev OpenCustomShopPayload(shopId=gifts, shopName=Gifts" in out && shop.startsWith("PointsMarketScreen"), out)
        assertTrue("text \"Gifts\"" in shop && "item \"item.minecraft.apple\"" in shop && "text \"2 left\"" in shop, shop)
        // The single claim logged after the shop dump takes both apples at once, leaving 0 of the
        // 2.
        assertTrue("claimed=[ClaimedItem(" in shop && "count=2)" in shop && "text \"0 left\"" in claimed, claimed)
        // The countdown reads 23h59m just after the first claim, and the second click gets Nothing
        // to claim in chat.
        assertTrue("text \"Next refresh: 23h59m\"" in claimed && "chat Dev: Nothing to claim" in claimed, claimed)
        assertTrue("text \"Next refresh: 23h59m\"" in again, again)
    }

    @Test
    fun `from the market Dev sees the entries saved in the points shop, buys a Pokemon and two diamonds with RP, and a buy he can't pay is refused`() {
        val dev = inProcess()
        host.send(dev, SavePointMarketEntryPayload(0, ShopEntry("pokemon", 30, stock = 1, pokemon = ShopPokemonSpec("cobblemon:pikachu", level = 10))))
        // Waits out the half-second request throttle so the second save is not turned away.
        Thread.sleep(550)
        // Slot 0 again, but in the item list, so the diamond sits beside the Pikachu rather than
        // replacing it.
        host.send(dev, SavePointMarketEntryPayload(0, ShopEntry("item", 5, stock = 10, item = ShopItemSpec("minecraft:diamond"))))
        // 40 points: the Pokémon's 30 leaves 10, exactly enough for two diamonds at 5.
        PointsState.get(host.server).addBalance(dev.uuid, 40)
        host.command(dev, "market")
        click("Points shop")
        assertTrue("cobblemon:pikachu" in host.drawn() && "×1" in host.drawn(), "${host.drawn()}")
        click("cobblemon:pikachu")
        click("Buy")
        assertEquals(listOf("pikachu"), Cobblemon.storage.getParty(dev).map { it.species.resourceIdentifier.path })
        assertEquals(10L, balance(dev))

        Thread.sleep(600)
        click("Items")
        click("item.minecraft.diamond")
        // The quantity field #0 holds one character; backspace clears it so 2 is typed alone,
        // buying 2 × 5 = 10 and leaving 0.
        host.press("#0")
        host.key("backspace")
        host.type("2")
        click("Buy")
        assertEquals(2 to 0L, count(dev, Items.DIAMOND) to balance(dev))
        Thread.sleep(600)
        // With 0 points, a diamond at 5 is refused by the server with the not-enough-points
        // message, and the screen stays open.
        click("item.minecraft.diamond")
        click("Buy")
        assertTrue(dev.messages.last().raw().startsWith("cobblemarket.points.store.err.not_enough_points"), dev.messages.last().raw())
        assertEquals(2 to 0L, count(dev, Items.DIAMOND) to balance(dev))
        assertTrue(host.minecraft.screen is PointsMarketScreen && "item.minecraft.diamond" in host.drawn())
    }

    @Test
    fun `the buy dialog refuses on the screen, sending nothing, a sold-out entry, more than the stock and no quantity`() {
        val dev = inProcess()
        // Eevee is saved with stock 1, and its stock is then set to 0 in the main shop, so the
        // dialog shows it as sold out.
        host.send(dev, SavePointMarketEntryPayload(0, ShopEntry("pokemon", 1, stock = 1, pokemon = ShopPokemonSpec("cobblemon:eevee"))))
        host.send(dev, UpdatePointMarketStockPayload(0, "pokemon", 0, "main"))
        Thread.sleep(550)
        // Diamonds cost 1 point with a stock of 2; Dev has 100, so only stock and quantity can
        // stop a buy.
        host.send(dev, SavePointMarketEntryPayload(0, ShopEntry("item", 1, stock = 2, item = ShopItemSpec("minecraft:diamond"))))
        PointsState.get(host.server).addBalance(dev.uuid, 100)
        host.minecraft.setScreen(PointsMarketScreen())
        settle()
        click("cobblemon:eevee")
        click("Buy")
        assertTrue("Sold out" in host.drawn(), "${host.drawn()}")
        click("Cancel")
        Thread.sleep(600)
        click("Items")
        click("item.minecraft.diamond")
        host.press("#0")
        // Typing 0 after the field's single character gives a two-digit quantity, which is over
        // the stock of 2.
        host.type("0")
        click("Buy")
        assertTrue("Not enough stock" in host.drawn(), "${host.drawn()}")
        host.press("#0")
        repeat(2) { host.key("backspace") }
        click("Buy")
        assertTrue("Invalid quantity" in host.drawn(), "${host.drawn()}")
        // Nothing reached the server: no diamonds, 100 points kept, and an empty party.
        assertEquals(0 to 100L, count(dev, Items.DIAMOND) to balance(dev))
        assertTrue(Cobblemon.storage.getParty(dev).none())
    }

    @Test
    fun `the edit dialog refuses an entry with no price or no item, and a claim shop opened from its admin takes a quota instead and goes back there`() {
        val dev = inProcess()
        host.send(dev, CreateCustomShopPayload("gifts", "Gifts", "item", mode = "claim"))
        host.minecraft.setScreen(PointsMarketScreen())
        settle()
        Thread.sleep(600)
        click("Items")
        click("dialog_background")
        // An empty dialog is refused on the price first; with a price of 5 in #3, it is then
        // refused on the missing item.
        click("Confirm")
        assertTrue("Enter a valid price" in host.drawn(), "${host.drawn()}")
        host.press("#3")
        host.type("5")
        click("Confirm")
        assertTrue("Choose an item first" in host.drawn(), "${host.drawn()}")
        click("Cancel")

        host.send(dev, RequestOpenCustomShopPayload("gifts"))
        settle()
        // The claim shop shows its name and claim history, and has neither Pokémon nor Items tabs.
        assertTrue(listOf("Gifts", "Claim history").all { it in host.drawn() } && listOf("Pokémon", "Items").none { it in host.drawn() }, "${host.drawn()}")
        click("dialog_background")
        assertTrue("Claim quota " in host.drawn() && "Price " !in host.drawn(), "${host.drawn()}")
        click("Search")
        host.type("apple")
        host.tick()
        click("item.minecraft.apple")
        // In the claim shop's dialog, #4 is the quota field.
        host.press("#4")
        host.type("2")
        click("Confirm")
        // The quota is stored as the entry's stock, and the price as 0.
        val saved = PointMarketService.pageEntries(host.server, 0, "item", "gifts").single().second
        assertEquals(listOf<Any?>(0L, 2, "minecraft:apple"), listOf(saved.price, saved.stock, saved.item?.itemId))
        click("back.png")
        assertTrue(host.minecraft.screen is CustomShopAdminScreen)
    }

    @Test
    fun `the conditional-forms help opened from the edit dialog goes back to the dialog as typed, the shop still locked`() {
        val dev = inProcess()
        host.minecraft.setScreen(PointsMarketScreen())
        settle()
        // Opens the add dialog on the main shop and types a species before asking for help.
        click("dialog_background")
        host.press("Species name or ID")
        host.type("pikachu")
        click("?")
        assertTrue(host.minecraft.screen is GatedFormScreen, "${host.minecraft.screen}")
        // #0 on the help screen returns to the dialog with pikachu still typed.
        click("#0")
        assertTrue(host.minecraft.screen is PointsMarketScreen && listOf("Add Pokémon", "pikachu").all { it in host.drawn() }, "${host.drawn()}")
        // The last lock message Dev got still says locked, so leaving for help did not release the
        // edit.
        assertTrue(dev.got<ShopEditLockPayload>().last().locked)
    }

    @Test
    fun `in a normal custom shop an item bought waits out its cooldown, shown on the buy dialog, which sends no second buy`() {
        val dev = inProcess()
        // An item shop priced in points, with a two-hour cooldown on each item bought.
        host.send(dev, CreateCustomShopPayload("fair", "Fair", "item", currency = "POINTS", itemCooldownHours = 2))
        host.send(dev, SavePointMarketEntryPayload(0, ShopEntry("item", 5, item = ShopItemSpec("minecraft:diamond")), "fair"))
        PointsState.get(host.server).addBalance(dev.uuid, 100)
        val clerk = host.spawnNpc(dev, "Clerk")
        host.send(dev, BindCustomShopNpcPayload("fair", clerk.uuid.toString()))
        host.use(dev, clerk)
        settle()
        click("item.minecraft.diamond")
        click("Buy")
        assertEquals(1 to 95L, count(dev, Items.DIAMOND) to balance(dev))
        Thread.sleep(600)
        click("item.minecraft.diamond")
        click("Buy")
        // The two hours read as 1h59m right after the buy, and the dialog stays open with its Buy
        // button.
        assertTrue("Cooldown: 1h59m" in host.drawn() && "Buy" in host.drawn(), "the dialog stays: ${host.drawn()}")
        assertEquals(1 to 95L, count(dev, Items.DIAMOND) to balance(dev))
        assertEquals(1, dev.messages.count { it.raw().startsWith("cobblemarket.points.store.bought") })
    }

    @Test
    fun `with no pay QR set an order says its QR is unavailable, and cancelled it reads so and is listed as cancelled`() {
        points(""","pointsShopEnabled":true,"pointsShopTiers":[{"name":"Small","priceCents":600,"points":60,"qr":"","icon":""}]""")
        val (_, order, cancelled, orders) = launch(dir, "command /market", "click Points shop", "tick 2", "click Buy", "tick 2", "click 6.00", "tick 3",
            "screen", "click Cancel order", "tick 2", "screen", "click #1", "tick", "screen", "quit").split("screen: ")
        assertTrue("text \"Payment QR code unavailable\"" in order && "image cobblemarket:dynamic/pay_qr" !in order, order)
        // VOID is logged when the order is cancelled, which happens after the order dump.
        assertTrue("status=VOID" in order && "text \"You cancelled this order\"" in cancelled, cancelled)
        assertTrue("text \"My orders (1)\"" in orders && "text \"Cancelled\"" in orders, orders)
    }

    @Test
    fun `the entry shows the Points shop button only while points and the main shop are on`() {
        val dev = inProcess()
        host.send(dev, RequestPointsConfigPayload(false))
        val config = dev.got<PointsConfigPayload>().single()
        // Reopens the market each time and looks for a Points shop button to press.
        val shown = { host.command(dev, "market"); host.tick(); host.clickTarget("Points shop") != null }
        assertTrue(shown())
        host.send(dev, payloadFrom("SavePointsConfigPayload", config, "mainShopEnabled" to false))
        assertFalse(shown())
        host.send(dev, payloadFrom("SavePointsConfigPayload", config, "pointsEnabled" to false))
        assertFalse(shown())
        // Saved with nothing changed, the fetched config puts the button back.
        host.send(dev, payloadFrom("SavePointsConfigPayload", config))
        assertTrue(shown())
    }
}
