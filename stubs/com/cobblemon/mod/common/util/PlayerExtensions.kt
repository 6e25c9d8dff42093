// Stand-in for Cobblemon's player helpers: the online player with this id, on the running server.
@file:JvmName("PlayerExtensionsKt")
package com.cobblemon.mod.common.util

import java.util.UUID
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.server.ServerLifecycleHooks

fun UUID.getPlayer(): ServerPlayer? = ServerLifecycleHooks.currentServer?.playerList?.getPlayer(this)
