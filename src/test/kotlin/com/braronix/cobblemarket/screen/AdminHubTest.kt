/*
 * Covers the market admin hub, the AdminScreen opened from /market, and the pages it leads to. The
 * cases use either launch scripts, whose output is cut into one part per "screen" print by
 * screens(), or an in-process StandInHost, whose frames, chat and received payloads are inspected
 * directly. The cases check that the owner reaches every page, that an admin holding only the ban
 * node is held back from the other pages, that the emergency switch closes and reopens the market
 * for all players, and that the ID card background is kept across runs.
 */
package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.got
import com.braronix.cobblemarket.launch
import com.braronix.cobblemarket.network.BanListPayload
import com.braronix.cobblemarket.network.MarketDataPayload
import com.braronix.cobblemarket.network.MarketStatePayload
import com.braronix.cobblemarket.permission.MarketPermissions
import com.braronix.cobblemarket.permission.SavePlayerPermissionsPayload
import com.braronix.cobblemarket.press
import com.braronix.cobblemarket.writeConfig
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AdminHubTest {
    @TempDir lateinit var dir: Path

    /** The screens the launcher printed, each with what followed it. */
    private fun screens(out: String) = out.split("screen: ").drop(1)

    @Test
    fun `the owner opens the hub from the market and each page from it`() {
        writeConfig(dir, "Dev")
        // "click #0" returns to the hub between pages; each "screen" print feeds one of the five
        // names destructured below.
        val out = launch(dir, "command /market", "click Market admin", "screen", "click Pokémon", "tick", "screen",
            "click #0", "click server_config_icon", "tick", "screen", "click Cancel", "click Buy orders", "tick", "screen",
            "click #0", "click Market admin", "click All history", "tick", "screen", "quit")
        val (hub, pokemon, config, orders, history) = screens(out)
        // The hub must show a button label for each of the six admin pages.
        assertTrue(hub.startsWith("AdminScreen") && listOf("Pokémon", "Items", "Market ban", "Blacklist", "Price limits", "Auctions").all { "\"$it\"" in hub }, out)
        // Opening the Pokémon page makes the server send Dev an empty MarketDataPayload, since
        // nothing is listed.
        assertTrue(pokemon.startsWith("AdminPokemonScreen") && "<- Dev MarketDataPayload(entries=[]" in out, out)
        assertTrue(config.startsWith("ServerConfigScreen") && "ID card background" in config, out)
        assertTrue(orders.startsWith("BuyOrderScreen") && history.startsWith("HistoryScreen") && "All history" in history, out)
    }

    @Test
    fun `an admin with the ban node sees the other pages dimmed and is refused them and the owner's, and reaches the bans`() {
        // Boss is the owner here, so Dev is a plain player until Boss grants him a node.
        writeConfig(dir, "Boss")
        val host = StandInHost(dir)
        host.start()
        val dev = host.joinClient("Dev")
        // Dev receives only the BAN node.
        host.send(host.join("Boss"), SavePlayerPermissionsPayload(dev.uuid, "Dev", listOf(MarketPermissions.BAN)))
        host.command(dev, "market")
        host.tick()
        host.press("Market admin")
        val colors = host.renderFrame().screen.filter { it.kind == "text" }.associate { it.label to it.color }
        // Pages Dev may not use are drawn in 0xA0A0A0; Market ban keeps the 0xFFFFFF of a usable
        // button.
        assertEquals(listOf(0xA0A0A0, 0xA0A0A0, 0xFFFFFF), listOf(colors["Pokémon"], colors["Blacklist"], colors["Market ban"]))
        host.press("Pokémon")
        host.press("server_config_icon")
        // Pokémon and the server settings need nodes Dev lacks, and the emergency button is for
        // owners only; each press is refused with a chat line and the hub stays open.
        host.press("emergency_button")
        host.tick()
        assertTrue(host.minecraft.screen is AdminScreen)
        val chat = host.minecraft.gui.chat.lines.map { it.string }
        assertTrue("You don't have permission for this" in chat && "Only server owners can do this" in chat, "$chat")
        // No refused press may have closed the market or sent market data.
        assertTrue(dev.got<MarketStatePayload>().none { !it.enabled } && dev.got<MarketDataPayload>().isEmpty())
        host.press("Market ban")
        host.tick()
        assertTrue(host.minecraft.screen is AdminBanScreen && dev.got<BanListPayload>().isNotEmpty())
        host.stop()
    }

    @Test
    fun `the market switch closes the market for everyone after the confirm's wait, and opens it again`() {
        writeConfig(dir, "Dev")
        // The first "Close it" press comes before the confirm's 3 s wait has passed; the second
        // press, after "wait 3100", closes the market.
        val out = launch(dir, "join bob", "command /market", "click Market admin", "click emergency_button_on", "click Close it", "tick", "screen",
            "wait 3100", "click Close it", "tick", "screen", "click emergency_button_off", "tick", "quit")
        val (early, closed) = screens(out)
        // Before the first screen print, the early press only played the fail sound and sent no
        // closing state.
        assertTrue(out.substringBefore("screen: ").let { "sound cobblemarket:result_fail" in it && "MarketStatePayload(enabled=false" !in it }, out)
        assertTrue(early.startsWith("AdminScreen") && "Close the market?" in early && "\"Close it (" in early, out)
        // Both online players, Dev and bob, are told the market is closed.
        assertTrue(early.contains("<- Dev MarketStatePayload(enabled=false") && early.contains("<- bob MarketStatePayload(enabled=false"), out)
        // The switch icon has changed to its off image and the confirm dialog is gone.
        assertTrue(closed.startsWith("AdminScreen") && "emergency_button_off.png" in closed && "Close the market?" !in closed, out)
        assertTrue(closed.contains("<- bob MarketStatePayload(enabled=true"), out)
    }

    @Test
    fun `the owner sets the ID card background on the server settings, a second run shows it on the page and the hub`() {
        writeConfig(dir, "Dev")
        // A 64×47 PNG is placed in the idcard folder so that "night.png" names a real file.
        Files.createDirectories(dir.resolve("config/cobblemarket/idcard"))
        ImageIO.write(BufferedImage(64, 47, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("config/cobblemarket/idcard/night.png").toFile())
        val first = launch(dir, "command /market", "click Market admin", "click server_config_icon", "tick",
            "click ID card background", "type night.png", "click switch_icon_on", "click Save", "tick", "quit")
        // The last ServerConfigDataPayload sent back must carry the new background, with
        // photoEnabled=false after the switch was toggled.
        assertTrue(first.contains("<- Dev ServerConfigDataPayload(") && first.substringAfterLast("ServerConfigDataPayload(").let { "idCardBackground=night.png" in it && "photoEnabled=false" in it }, first)
        // The setting must also be written to cobblemarket.json so that a second launch reads it.
        assertTrue(Files.readString(dir.resolve("config/cobblemarket.json")).contains("\"idCardBackground\": \"night.png\""))

        val second = launch(dir, "command /market", "click Market admin", "tick", "screen", "click server_config_icon", "tick", "screen", "quit")
        val (hub, config) = screens(second)
        // The background is loaded as a dynamic texture and drawn on the hub.
        assertTrue(hub.startsWith("AdminScreen") && "image cobblemarket:dynamic/id_card_bg_" in hub, second)
        assertTrue(config.startsWith("ServerConfigScreen") && "EditBox [" in config && "\"night.png\"" in config, second)
    }
}
