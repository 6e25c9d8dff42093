package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.launch
import com.braronix.cobblemarket.playerId
import com.braronix.cobblemarket.writeConfig
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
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
        val out = launch(dir, "command /market", "click Market admin", "screen", "click Pokémon", "tick", "screen",
            "click #0", "click server_config_icon", "tick", "screen", "click Cancel", "click Buy orders", "tick", "screen",
            "click #0", "click Market admin", "click All history", "tick", "screen", "quit")
        val (hub, pokemon, config, orders, history) = screens(out)
        assertTrue(hub.startsWith("AdminScreen") && listOf("Pokémon", "Items", "Market ban", "Blacklist", "Price limits", "Auctions").all { "\"$it\"" in hub }, out)
        assertTrue(pokemon.startsWith("AdminPokemonScreen") && "<- Dev MarketDataPayload(entries=[]" in out, out)
        assertTrue(config.startsWith("ServerConfigScreen") && "ID card background" in config, out)
        assertTrue(orders.startsWith("BuyOrderScreen") && history.startsWith("HistoryScreen") && "All history" in history, out)
    }

    @Test
    fun `an admin with the ban node is refused the other pages and the owner's, and reaches the bans`() {
        writeConfig(dir, "Boss")
        val out = launch(dir, "join Boss", "as Boss",
            "send SavePlayerPermissionsPayload {\"playerUuid\":\"${playerId("Dev")}\",\"playerName\":\"Dev\",\"nodes\":[\"cobblemarket.admin.ban\"]}",
            "as Dev", "command /market", "click Market admin", "click Pokémon", "click server_config_icon", "click emergency_button", "tick", "screen",
            "click Market ban", "tick", "screen", "quit")
        val (hub, bans) = screens(out)
        assertTrue(hub.startsWith("AdminScreen"), out)
        assertTrue(out.contains("client chat: You don't have permission for this\n") && out.contains("client chat: Only server owners can do this\n"), out)
        assertFalse(out.contains("MarketDataPayload") || out.contains("ServerConfigDataPayload") || out.contains("MarketStatePayload(enabled=false"), out)
        assertTrue(bans.startsWith("AdminBanScreen") && "<- Dev BanListPayload(bans=[])" in hub, out)
    }

    @Test
    fun `the market switch closes the market for everyone after the confirm's wait, and opens it again`() {
        writeConfig(dir, "Dev")
        val out = launch(dir, "join bob", "command /market", "click Market admin", "click emergency_button_on", "click Close it", "tick", "screen",
            "wait 3100", "click Close it", "tick", "screen", "click emergency_button_off", "tick", "quit")
        val (early, closed) = screens(out)
        assertTrue(out.substringBefore("screen: ").let { "sound cobblemarket:result_fail" in it && "MarketStatePayload(enabled=false" !in it }, out)
        assertTrue(early.startsWith("AdminScreen") && "Close the market?" in early && "\"Close it (" in early, out)
        assertTrue(early.contains("<- Dev MarketStatePayload(enabled=false") && early.contains("<- bob MarketStatePayload(enabled=false"), out)
        assertTrue(closed.startsWith("AdminScreen") && "emergency_button_off.png" in closed && "Close the market?" !in closed, out)
        assertTrue(closed.contains("<- bob MarketStatePayload(enabled=true"), out)
    }

    @Test
    fun `the owner sets the ID card background on the server settings, a second run shows it on the page and the hub`() {
        writeConfig(dir, "Dev")
        Files.createDirectories(dir.resolve("config/cobblemarket/idcard"))
        ImageIO.write(BufferedImage(64, 47, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("config/cobblemarket/idcard/night.png").toFile())
        val first = launch(dir, "command /market", "click Market admin", "click server_config_icon", "tick",
            "click ID card background", "type night.png", "click switch_icon_on", "click Save", "tick", "quit")
        assertTrue(first.contains("<- Dev ServerConfigDataPayload(") && first.substringAfterLast("ServerConfigDataPayload(").let { "idCardBackground=night.png" in it && "photoEnabled=false" in it }, first)
        assertTrue(Files.readString(dir.resolve("config/cobblemarket.json")).contains("\"idCardBackground\": \"night.png\""))

        val second = launch(dir, "command /market", "click Market admin", "tick", "screen", "click server_config_icon", "tick", "screen", "quit")
        val (hub, config) = screens(second)
        assertTrue(hub.startsWith("AdminScreen") && "image cobblemarket:dynamic/id_card_bg_" in hub, second)
        assertTrue(config.startsWith("ServerConfigScreen") && "EditBox [" in config && "\"night.png\"" in config, second)
    }
}
