package com.braronix.cobblemarket.client

import com.braronix.cobblemarket.network.ItemCelebrationPayload
import com.braronix.cobblemarket.network.MarketResultPayload
import com.braronix.cobblemarket.permission.PermissionSnapshotPayload
import com.braronix.cobblemarket.platform.sendToPlayer
import com.braronix.cobblemarket.writeConfig
import java.nio.file.Path
import net.minecraft.client.Minecraft
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.neoforged.launcher.StandInHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ClientRoutingTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `what the server sends reaches chat, the permission cache and the item celebration on the HUD`() {
        writeConfig(dir)
        val host = StandInHost(dir)
        host.start()
        val dev = host.joinClient("Dev")
        val mc = Minecraft.getInstance()

        sendToPlayer(dev, MarketResultPayload(false, Component.literal("Not enough gold")))
        assertEquals("Not enough gold", mc.gui.chat.lines.last().string)
        assertEquals("cobblemarket:result_fail", mc.soundManager.played.last().toString())

        sendToPlayer(dev, PermissionSnapshotPayload(listOf("cobblemarket.admin.overview"), owner = true, canManage = false))
        assertTrue(ClientPermissionCache.isServerOwner && ClientPermissionCache.has("cobblemarket.admin.overview"))

        val nbt = ItemStack(Items.GOLD_INGOT, 3).save(host.server.registryAccess()) as CompoundTag
        sendToPlayer(dev, ItemCelebrationPayload(nbt, 3, "MARKET"))
        val hud = host.renderFrame().hud
        assertTrue(hud.any { it.kind == "item" && it.label == ItemStack(Items.GOLD_INGOT).hoverName.string }, "$hud")
    }
}
