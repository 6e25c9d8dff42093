/*
 * Checks sharing a party Pokémon, a PC Pokémon, an item and the ID card. A share announces the
 * same link to everyone, and the preview is stored under the link's id so the sharer can read it
 * back. A second share within the 60-second cooldown is refused, as is any share once sharing is
 * turned off in the config. A second test drives a separate launcher process through stdin. The
 * player who clicks a share link or a photo link gets the preview or the photo data, and an
 * unknown share id gets no answer.
 */
package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.raw
import com.braronix.cobblemarket.config.CobbleMarketConfig
import com.braronix.cobblemarket.got
import com.braronix.cobblemarket.launch
import com.braronix.cobblemarket.writeConfig
import com.cobblemon.mod.common.Cobblemon
import com.google.gson.JsonObject
import java.nio.file.Path
import net.minecraft.network.chat.ComponentSerialization
import net.minecraft.server.level.ServerPlayer
import net.neoforged.launcher.StandInHost
import net.neoforged.launcher.StandInLauncher
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ShareTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `party and PC Pokemon, the held item and the ID card are announced with a link whose preview is cached, but a second share in the cooldown and shares while off are refused`() {
        // A 60-second cooldown keeps the second share in this test inside the window. Each player
        // other than alice shares only once.
        writeConfig(dir, "Dev", extra = JsonObject().apply { addProperty("shareCooldownSeconds", 60); addProperty("hoverStatsChart", true) })
        val host = StandInHost(dir)
        host.start()
        val dev = host.joinClient("Dev")
        val (alice, bob, carol, dave) = listOf("alice", "bob", "carol", "dave").map { host.join(it) }
        // Shares the thing, checks everyone saw the link, and returns the preview the sharer reads back through it.
        val share = { p: ServerPlayer, kind: String, target: String ->
            host.send(p, SharePayload(kind, target))
            assertTrue(p.got<MarketResultPayload>().last().success)
            val link = ComponentSerialization.toJson(dev.messages.last()).toString().substringAfter("/cobblemarket share ").take(36)
            assertEquals(ComponentSerialization.toJson(p.messages.last()).toString(), ComponentSerialization.toJson(dev.messages.last()).toString())
            host.send(p, RequestObjectPreviewPayload("share", link))
            p.got<ObjectPreviewPayload>().single()
        }

        val eevee = host.catchPokemon(alice, "eevee", 12, shiny = true)
        val pokemon = share(alice, "pokemon", eevee.uuid.toString())
        assertEquals("cobblemon:eevee" to true, pokemon.speciesId to pokemon.shiny)
        val entry = pokemon.listing!!
        assertEquals(12, entry.level)
        // The cached preview's HP must equal the Pokémon's max health at the time of sharing.
        assertEquals(eevee.maxHealth, entry.statsHp)
        assertTrue(entry.moves.isNotEmpty(), entry.moves)
        // This is alice's second share within 60 seconds, so it is refused.
        host.send(alice, SharePayload("pokemon", eevee.uuid.toString()))
        assertEquals("cobblemarket.share.cooldown", alice.got<MarketResultPayload>().last().message.raw())

        // Six Pokémon fill carol's party, so the snorlax caught next goes to the PC. The next line
        // asserts that it did.
        repeat(6) { host.catchPokemon(carol, "pikachu", 5) }
        val boxed = host.catchPokemon(carol, "snorlax", 30)
        assertTrue(Cobblemon.storage.getPC(carol).any { it.uuid == boxed.uuid })
        assertEquals("cobblemon:snorlax", share(carol, "pokemon", boxed.uuid.toString()).speciesId)

        host.give(bob, "diamond", 3)
        // Bob was just given three diamonds, and the preview reports that item with its count of
        // 3.
        val item = share(bob, "item", "0")
        assertEquals("minecraft:diamond" to 3, item.itemId to item.count)

        // An ID card share needs no target. The preview carries dave's own card row.
        assertEquals("dave", share(dave, "idcard", "").idCardRow?.name)

        // The config is changed on the running server. Dev has not shared yet, so the refusal can
        // only come from the disabled switch and not from the cooldown.
        CobbleMarketConfig.shareEnabled = false
        host.send(dev, SharePayload("idcard", ""))
        assertEquals("cobblemarket.share.disabled", dev.got<MarketResultPayload>().last().message.raw())
        host.stop()

        // The scripted run gives Dev an apple and shares an item, then checks that a share link is
        // printed.
        val out = launch(dir, "catch bulbasaur 7", "give apple 2", "send SharePayload {\"kind\":\"item\",\"target\":\"0\"}", "quit")
        assertTrue(out.contains("link Dev: /cobblemarket share "), out)
    }

    @Test
    fun `the share and photo links' command answers the clicking player with the preview, and an unknown id with nothing`() {
        writeConfig(dir)
        // The launcher runs in its own JVM with this test's classpath, and stderr is merged so the
        // whole output can be searched.
        val launcher = ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
            StandInLauncher::class.java.name, dir.toString()).redirectErrorStream(true).start()
        val input = launcher.outputStream.bufferedWriter()
        val output = launcher.inputStream.bufferedReader()
        // Bob shares diamonds and Dev uploads a photo at 1, 2, 3. Each produces a link line for
        // alice.
        input.write("join alice\njoin bob\nas bob\ngive diamond 2\nsend SharePayload {\"kind\":\"item\",\"target\":\"0\"}\nas Dev\njpeg a.jpg\n" +
            "send UploadPhotoPayload {\"bytes\":\"a.jpg\",\"name\":\"Lake\",\"locationEnabled\":true,\"x\":1,\"y\":2,\"z\":3}\n")
        input.flush()
        // Reading blocks until both links have appeared, and alice's clicks are written only after
        // that. The share link comes first, the photo link second.
        val links = generateSequence(output::readLine).filter { it.startsWith("link alice: ") }.take(2).map { it.removePrefix("link alice: ") }.toList()
        // Closing stdin after quit lets readText return once the process ends.
        input.write("as alice\n${links.joinToString("\n") { "command $it" }}\ncommand /cobblemarket share ${java.util.UUID.randomUUID()}\nquit\n")
        input.close()
        val out = output.readText()
        launcher.waitFor()
        val shareId = links[0].removePrefix("/cobblemarket share ")
        // Alice's click on the share link answers with the diamond preview under the shared id.
        assertTrue(out.contains("<- alice ObjectPreviewPayload(id=$shareId, isPokemon=false, speciesId=, aspects=[], shiny=false, heldItemNbt=null, itemId=minecraft:diamond"), out)
        // Only one preview reached alice, so the random share id answered nothing.
        assertEquals(1, Regex("<- alice ObjectPreviewPayload").findAll(out).count(), out)
        val photoId = links[1].removePrefix("/cobblemarket photo ").substringBefore(' ')
        // The photo link carries the coordinates from the upload, and clicking it sends the photo
        // data.
        assertTrue(links[1].endsWith(" 1 2 3") && out.contains("<- alice PhotoDataPayload(photoId=$photoId"), out)
    }
}
