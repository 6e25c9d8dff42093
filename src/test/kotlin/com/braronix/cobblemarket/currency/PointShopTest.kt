/*
 * Tests RP top-up orders. A player picks a tier and creates an order, then marks it paid or
 * cancels it, and an admin confirms or rejects paid orders, which grants the tier's RP or tells
 * the player. The config gives one tier of 60 points for 600 cents, a QR image under
 * config/cobblemarket/qr and a 15-minute order timeout. After the first run the saved order times
 * are moved an hour back and a second host is started, so the order left unpaid times out on a
 * tick.
 */
package com.braronix.cobblemarket.currency

import com.braronix.cobblemarket.raw
import com.braronix.cobblemarket.got
import com.braronix.cobblemarket.network.CancelPointOrderPayload
import com.braronix.cobblemarket.network.ConfirmPointOrderPayload
import com.braronix.cobblemarket.network.CreatePointOrderPayload
import com.braronix.cobblemarket.network.MarkPointOrderPaidPayload
import com.braronix.cobblemarket.network.MarketResultPayload
import com.braronix.cobblemarket.network.PayQrImagePayload
import com.braronix.cobblemarket.network.PointOrdersPayload
import com.braronix.cobblemarket.network.PointsShopInfoPayload
import com.braronix.cobblemarket.network.RejectPointOrderPayload
import com.braronix.cobblemarket.network.RequestPayQrPayload
import com.braronix.cobblemarket.network.RequestPointOrdersPayload
import com.braronix.cobblemarket.network.RequestPointsShopPayload
import com.braronix.cobblemarket.writeConfig
import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.NbtIo
import net.minecraft.server.level.ServerPlayer
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PointShopTest {
    @TempDir lateinit var dir: Path

    /**
     * Written as the QR image file, and expected back byte for byte from RequestPayQrPayload.
     */
    private val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10,
        0, 0, 0, 13, 'I'.code.toByte(), 'H'.code.toByte(), 'D'.code.toByte(), 'R'.code.toByte(), 0, 0, 0, 1, 0, 0, 0, 1, 8, 2, 0, 0, 0)

    /**
     * Reads the orders from the newest shop info the player received; the test relies on each
     * order action sending a new one.
     */
    private fun orders(p: ServerPlayer) = p.got<PointsShopInfoPayload>().last().orders

    @Test
    fun `players top up through orders, an admin confirms or rejects them, and unpaid ones time out`() {
        writeConfig(dir, "Dev", extra = JsonParser.parseString("""{"pointsEnabled":true,"pointsShopEnabled":true,
            "pointsShopPayQrImage":"pay.png","pointsShopOrderTimeoutMinutes":15,
            "pointsShopTiers":[{"name":"Small","priceCents":600,"points":60,"qr":"","icon":""}]}""").asJsonObject)
        // The file name set in pointsShopPayQrImage is looked up in this folder, which makes
        // info.hasQr true.
        Files.createDirectories(dir.resolve("config/cobblemarket/qr"))
        Files.write(dir.resolve("config/cobblemarket/qr/pay.png"), png)
        // host and bob are vars because the host is restarted for the timeout check, and bob
        // leaves and joins again.
        var host = StandInHost(dir)
        host.start()
        val admin = host.joinClient("Dev")
        val alice = host.join("alice")
        var bob = host.join("bob")

        host.send(alice, RequestPointsShopPayload(false))
        val info = alice.got<PointsShopInfoPayload>().single()
        assertEquals(listOf("Small" to 60L), info.tiers.map { it.name to it.points })
        assertTrue(info.hasQr)

        // Index 0 picks the only tier.
        host.send(alice, CreatePointOrderPayload(0))
        val paid = orders(alice).single().orderNo
        host.send(alice, RequestPayQrPayload(paid))
        assertArrayEquals(png, alice.got<PayQrImagePayload>().single().bytes)
        // Marking an order paid moves it from PENDING_PAYMENT to PENDING_CONFIRM, where the admin
        // can act on it.
        host.send(alice, MarkPointOrderPaidPayload(paid))
        assertEquals("PENDING_CONFIRM", orders(alice).single { it.orderNo == paid }.status)
        Thread.sleep(300)
        host.send(alice, CreatePointOrderPayload(0))
        val cancelled = orders(alice).first { it.orderNo != paid }.orderNo
        host.send(alice, CancelPointOrderPayload(cancelled))
        assertEquals("VOID", orders(alice).single { it.orderNo == cancelled }.status)
        // Bob marks his order paid and then leaves, so his order is confirmed while he is offline.
        host.send(bob, CreatePointOrderPayload(0))
        val bobs = orders(bob).single().orderNo
        host.send(bob, MarkPointOrderPaidPayload(bobs))
        host.leave(bob)
        Thread.sleep(300)
        host.send(alice, CreatePointOrderPayload(0)) // left unpaid

        // A plain player gets no order list; the admin's list holds only the two orders marked
        // paid, not the cancelled or unpaid ones.
        host.send(alice, RequestPointOrdersPayload(false, ""))
        assertTrue(alice.got<PointOrdersPayload>().isEmpty())
        host.send(admin, RequestPointOrdersPayload(false, ""))
        assertEquals(setOf(paid, bobs), admin.got<PointOrdersPayload>().single().orders.map { it.orderNo }.toSet())
        host.send(admin, ConfirmPointOrderPayload(paid))
        host.send(admin, ConfirmPointOrderPayload(bobs))
        // Confirming the same order a second time fails, so the results read true, true, false,
        // and alice ends with 60 RP, not 120.
        host.send(admin, ConfirmPointOrderPayload(paid))
        assertEquals(listOf(true, true, false), admin.got<MarketResultPayload>().map { it.success })
        assertEquals(60L, PointsState.get(host.server).getBalance(alice.uuid))
        assertTrue(alice.messages.any { it.raw().contains("cobblemarket.points.shop.granted") })
        // Bob is told of the grant when he joins again, and his balance is the tier's 60.
        bob = host.join("bob")
        assertTrue(bob.messages.any { it.raw().contains("cobblemarket.points.shop.granted") }, "told on joining")
        assertEquals(60L, PointsState.get(host.server).getBalance(bob.uuid))
        host.send(bob, CreatePointOrderPayload(0))
        // An order still waiting for payment can be rejected, and bob is told.
        host.send(admin, RejectPointOrderPayload(orders(bob).first { it.status == "PENDING_PAYMENT" }.orderNo))
        assertTrue(bob.messages.any { it.raw().contains("cobblemarket.points.shop.rejected") })
        host.stop()

        // The server is down for an hour: the unpaid order's time (15 min and 30 min of grace) runs out.
        val file = dir.resolve("world/data/cobblemarket_point_orders.dat")
        val root = NbtIo.readCompressed(file)
        for (o in root.getCompound("data").getList("orders", 10)) {
            o as CompoundTag
            // Moving both times back 3,600,000 ms, one hour, puts the unpaid order past its expiry
            // before the host starts again.
            o.putLong("createdAt", o.getLong("createdAt") - 3_600_000)
            o.putLong("expireAt", o.getLong("expireAt") - 3_600_000)
        }
        NbtIo.writeCompressed(root, file)
        host = StandInHost(dir)
        host.start()
        val back = host.join("alice")
        // One tick after the restart lets the host expire the unpaid order before alice asks for
        // her orders.
        host.tick()
        host.send(back, RequestPointsShopPayload(false))
        val statuses = orders(back).map { it.status to it.voidReason }
        // Sorting by status plus reason gives GRANTED, then VOID with PLAYER_CANCEL, then VOID
        // with TIMEOUT: the confirmed, cancelled and unpaid orders.
        assertEquals(listOf("GRANTED" to "", "VOID" to "PLAYER_CANCEL", "VOID" to "TIMEOUT"), statuses.sortedBy { it.first + it.second })
        host.stop()
    }
}
