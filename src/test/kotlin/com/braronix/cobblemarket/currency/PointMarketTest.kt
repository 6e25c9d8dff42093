/*
 * Drives the RP main shop end to end against a host started on a fresh directory, through the
 * network payloads a client would send. Before each test, start() writes a config with points and
 * the main shop on, starts the host, joins the admin Dev and has it open the pokemon tab, so shop
 * changes can be read back with slots(). One test covers an admin's edits under the edit lock,
 * snapshots and species lookups. Another covers RP purchases, their refusals and the saved
 * history. The last covers refusals while the shop is locked or after a slot has changed.
 */
package com.braronix.cobblemarket.currency

import com.braronix.cobblemarket.raw
import com.braronix.cobblemarket.got
import com.braronix.cobblemarket.network.BuyPointMarketEntryPayload
import com.braronix.cobblemarket.network.DeleteShopSnapshotPayload
import com.braronix.cobblemarket.network.ItemCelebrationPayload
import com.braronix.cobblemarket.network.PokemonCelebrationPayload
import com.braronix.cobblemarket.network.PointMarketItemsPayload
import com.braronix.cobblemarket.network.RemovePointMarketEntryPayload
import com.braronix.cobblemarket.network.RequestPointMarketPayload
import com.braronix.cobblemarket.network.RequestSpeciesFeatureAspectsPayload
import com.braronix.cobblemarket.network.RequestSpeciesMovesPayload
import com.braronix.cobblemarket.network.SavePointMarketEntryPayload
import com.braronix.cobblemarket.network.SaveShopSnapshotPayload
import com.braronix.cobblemarket.network.SetShopEditingPayload
import com.braronix.cobblemarket.network.ShopEditLockPayload
import com.braronix.cobblemarket.network.ShopSnapshotsPayload
import com.braronix.cobblemarket.network.SpeciesFeatureAspectsPayload
import com.braronix.cobblemarket.network.SpeciesMovesPayload
import com.braronix.cobblemarket.network.UpdatePointMarketStockPayload
import com.braronix.cobblemarket.writeConfig
import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.pokemon.Natures
import com.google.gson.JsonParser
import java.nio.file.Path
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.NbtIo
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.item.Items
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PointMarketTest {
    /**
     * JUnit gives each test a new temporary directory, which holds the config, the world and the
     * saved data files that the purchase test reads at the end.
     */
    @TempDir lateinit var dir: Path
    private lateinit var host: StandInHost
    private lateinit var admin: ServerPlayer

    /**
     * Price 30 RP and stock 1, so one purchase sells it out; the cooldown of 3 hours lets the
     * first test show that the main shop saves it as 0.
     */
    private val pikachu = ShopEntry("pokemon", 30, stock = 1, pokemon = ShopPokemonSpec("cobblemon:pikachu", level = 10), cooldownHours = 3)
    /**
     * Priced 5 RP per diamond with stock 10, so buying 3 costs 15.
     */
    private val diamond = ShopEntry("item", 5, stock = 10, item = ShopItemSpec("minecraft:diamond"))

    @BeforeEach
    fun start() {
        writeConfig(dir, "Dev", extra = JsonParser.parseString("""{"pointsEnabled":true,"pointsMainShopEnabled":true}""").asJsonObject)
        host = StandInHost(dir)
        host.start()
        Thread.sleep(550) // the request throttle is per player and kind, and outlives a test
        admin = host.joinClient("Dev")
        // The admin opens page 0 of the pokemon tab, so later changes to that tab reach it as
        // newer PointMarketItemsPayloads, which slots() reads.
        host.send(admin, RequestPointMarketPayload(0, "pokemon", "main"))
    }

    /**
     * Takes the newest payload of the given kind, because pokemon and item pages arrive in one
     * list; it throws if no payload of that kind has arrived.
     */
    private fun slots(p: ServerPlayer, kind: String) = p.got<PointMarketItemsPayload>().last { it.kind == kind }.slots
    /**
     * Matches by substring on the raw text, so a short key such as "err.sold_out" also finds the
     * full translation key with its arguments.
     */
    private fun said(p: ServerPlayer, key: String) = p.messages.any { it.raw().contains(key) }
    /**
     * Joins a plain player and credits its RP straight into PointsState, so rich("alice", 40)
     * starts alice at 40 RP.
     */
    private fun rich(name: String, rp: Long) = host.join(name).also { PointsState.get(host.server).addBalance(it.uuid, rp) }

    /**
     * The admin takes the edit lock, saves a Pokémon in slot 0 and a diamond in slot 1, restocks
     * slot 0 to 7, removes the diamond and releases the lock.
     */
    @Test
    fun `an admin edits the main shop under the edit lock, keeps snapshots and looks up species aspects and moves`() {
        host.send(admin, SetShopEditingPayload("main", true))
        assertEquals(ShopEditLockPayload("main", true), admin.got<ShopEditLockPayload>().last())
        host.send(admin, SavePointMarketEntryPayload(0, pikachu, "main"))
        // A second save sent straight away by the same player would meet the request throttle, so
        // each repeated save waits first.
        Thread.sleep(550)
        host.send(admin, SavePointMarketEntryPayload(1, diamond, "main"))
        // The saved entry keeps price 30 and stock 1 from the fixture, gets a cooldown of 0
        // instead of 3, and takes the admin's name as creator.
        val saved = slots(admin, "pokemon").single().entry
        assertEquals(listOf(30L, 1, 0, "Dev"), listOf(saved.price, saved.stock, saved.cooldownHours, saved.creatorName), "the main shop keeps no cooldown")
        host.send(admin, UpdatePointMarketStockPayload(0, "pokemon", 7, "main"))
        assertEquals(7, slots(admin, "pokemon").single().entry.stock)
        host.send(admin, RemovePointMarketEntryPayload(1, "item", "main"))
        // The item tab is asked for again after the removal, so that the newest item payload shows
        // the empty page.
        host.send(admin, RequestPointMarketPayload(0, "item", "main"))
        assertTrue(slots(admin, "item").isEmpty())
        host.send(admin, SetShopEditingPayload("main", false))
        assertEquals(ShopEditLockPayload("main", false), admin.got<ShopEditLockPayload>().last())

        // What the store would skip reaches the handler, which refuses it with its own message.
        Thread.sleep(550)
        // A blank species still makes a ShopPokemonSpec, but the handler answers with bad_spec.
        host.send(admin, SavePointMarketEntryPayload(2, pikachu.copy(pokemon = ShopPokemonSpec("")), "main"))
        assertTrue(said(admin, "cobblemarket.points.store.err.bad_spec"))
        Thread.sleep(550)
        // A kind that is not one of the shop's tabs, here "egg", is answered with bad_kind.
        host.send(admin, SavePointMarketEntryPayload(2, diamond.copy(kind = "egg"), "main"))
        assertTrue(said(admin, "cobblemarket.points.store.err.bad_kind"))

        // Snapshots are kept by name, and the list sent back pairs each name with its entry;
        // deleting pika leaves the list empty.
        host.send(admin, SaveShopSnapshotPayload("pika", pikachu))
        assertEquals(listOf("pika" to "cobblemon:pikachu"), admin.got<ShopSnapshotsPayload>().last().snapshots.map { it.name to it.entry.pokemon?.species })
        host.send(admin, DeleteShopSnapshotPayload("pika"))
        assertTrue(admin.got<ShopSnapshotsPayload>().last().snapshots.isEmpty())

        // The aspects payload is keyed by species id, and the moves payload's base map has a
        // "level" list, which for pikachu holds thunderbolt.
        host.send(admin, RequestSpeciesFeatureAspectsPayload())
        assertTrue("cobblemon:vivillon" in admin.got<SpeciesFeatureAspectsPayload>().single().bySpecies)
        host.send(admin, RequestSpeciesMovesPayload("cobblemon:pikachu"))
        assertTrue("thunderbolt" in admin.got<SpeciesMovesPayload>().single().base.getValue("level"))
        host.stop()
    }

    /**
     * Alice buys the Pokémon and carol buys three diamonds, while bob and dave are refused.
     * Balances, party, inventory, celebration payloads and the saved history are checked.
     */
    @Test
    fun `players buy from the main shop with RP and are refused without enough RP or stock`() {
        // The nature, ability and moves set here are read back from the bought Pokémon.
        host.send(admin, SavePointMarketEntryPayload(0, pikachu.copy(pokemon = pikachu.pokemon!!.copy(nature = "adamant", ability = "lightningrod", moves = "irontail")), "main"))
        Thread.sleep(550)
        host.send(admin, SavePointMarketEntryPayload(1, diamond, "main"))
        val alice = rich("alice", 40)
        host.send(alice, RequestPointMarketPayload(0, "pokemon", "main"))
        val pika = slots(alice, "pokemon").single()
        // The buy names the slot index, the quantity, the tab, the entry id seen and the shop; 40
        // RP less the price of 30 leaves alice with 10.
        host.send(alice, BuyPointMarketEntryPayload(pika.index, 1, "pokemon", pika.entry.entryId, "main"))
        assertEquals(listOf("cobblemon:pikachu"), Cobblemon.storage.getParty(alice).map { it.species.resourceIdentifier.toString() })
        val bought = Cobblemon.storage.getParty(alice).single()
        assertEquals(listOf("lightningrod", "irontail", Natures.ADAMANT), listOf(bought.ability.name, bought.moveSet.getMoves().first().name, bought.nature), "the spec's ability, moves and nature stay")
        assertEquals(10L, PointsState.get(host.server).getBalance(alice.uuid))
        assertEquals("cobblemon:pikachu", alice.got<PokemonCelebrationPayload>().single().speciesId)
        assertEquals(0, slots(alice, "pokemon").single().entry.stock, "the viewer is sent the new stock")

        val carol = rich("carol", 20)
        // pageEntries gives pairs of slot index and entry, read on the server side, so carol needs
        // no page request.
        val dia = PointMarketService.pageEntries(host.server, 0, "item").single()
        // Three diamonds at 5 RP cost 15, which takes carol from 20 to 5.
        host.send(carol, BuyPointMarketEntryPayload(dia.first, 3, "item", dia.second.entryId, "main"))
        assertEquals(3, carol.inventory.items.filter { it.item == Items.DIAMOND }.sumOf { it.count })
        assertEquals(5L, PointsState.get(host.server).getBalance(carol.uuid))
        assertEquals(3, carol.got<ItemCelebrationPayload>().single().count)

        val bob = rich("bob", 10)
        // Bob's 10 RP cannot cover 15.
        host.send(bob, BuyPointMarketEntryPayload(dia.first, 3, "item", dia.second.entryId, "main"))
        assertTrue(said(bob, "err.not_enough_points"))
        val dave = rich("dave", 100)
        // Dave can pay, but alice took the only Pokémon, so the slot is sold out; neither refusal
        // touches a balance.
        host.send(dave, BuyPointMarketEntryPayload(pika.index, 1, "pokemon", pika.entry.entryId, "main"))
        assertTrue(said(dave, "err.sold_out"))
        assertEquals(listOf(10L, 100L), listOf(bob, dave).map { PointsState.get(host.server).getBalance(it.uuid) })
        assertTrue(Cobblemon.storage.getParty(dave).none())
        host.stop()

        // The history is read from the saved world data after stop; list type 10 is the NBT
        // compound tag, and only PURCHASE records are kept.
        val history = NbtIo.readCompressed(dir.resolve("world/data/cobblemarket_transactions.dat")).getCompound("data").getList("records", 10)
            .map { it as CompoundTag }.filter { it.getString("type") == "PURCHASE" }
        // Only the two buys that went through are recorded, each with the total paid: 30 for alice
        // and 3 times 5 for carol.
        assertEquals(listOf("alice" to 30, "carol" to 15), history.map { it.getString("buyerName") to it.getInt("price") })
    }

    /**
     * The diamond's entry id is read once and reused for both buys, which are refused.
     */
    @Test
    fun `a purchase is refused while an admin edits the shop or after the slot changed under the buyer`() {
        host.send(admin, SavePointMarketEntryPayload(1, diamond, "main"))
        val old = PointMarketService.pageEntries(host.server, 0, "item").single().second.entryId
        val alice = rich("alice", 100)
        host.send(admin, SetShopEditingPayload("main", true))
        // While the admin holds the edit lock, alice's buy is refused.
        host.send(alice, BuyPointMarketEntryPayload(1, 1, "item", old, "main"))
        assertTrue(said(alice, "err.shop_being_edited"))
        host.send(admin, SetShopEditingPayload("main", false))
        Thread.sleep(550)
        // Saving slot 1 again at price 1 replaces its entry, so the buy that still carries the old
        // entry id is refused as stale instead of being charged the new price.
        host.send(admin, SavePointMarketEntryPayload(1, diamond.copy(price = 1), "main"))
        host.send(alice, BuyPointMarketEntryPayload(1, 1, "item", old, "main"))
        assertTrue(said(alice, "err.stale_entry"))
        // Neither refusal charges alice or gives her any items.
        assertEquals(100L, PointsState.get(host.server).getBalance(alice.uuid))
        assertEquals(0, alice.inventory.items.sumOf { it.count })
        host.stop()
    }
}
