package com.braronix.cobblemarket.command

import com.braronix.cobblemarket.currency.PointsRankingExport
import com.braronix.cobblemarket.network.OpenMarketPayload
import com.braronix.cobblemarket.peek.PeekService
import com.braronix.cobblemarket.permission.MarketPermissions
import com.braronix.cobblemarket.platform.sendToPlayer
import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.StringArgumentType
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.minecraft.network.chat.Component

/**
 * `/market` opens the market entry; `/market peek <name>` and `/market peek stop` start and end a peek
 * (PeekService checks the permission); `/market points update` rewrites the points ranking export now
 * (server owners and the console).
 */
object MarketCommands {
    fun register(dispatcher: CommandDispatcher<CommandSourceStack>) {
        dispatcher.register(
            Commands.literal("market")
                .executes { ctx ->
                    sendToPlayer(ctx.source.playerOrException, OpenMarketPayload(0))
                    1
                }
                .then(
                    Commands.literal("peek")
                        .then(Commands.literal("stop").executes { ctx ->
                            if (PeekService.stop(ctx.source.server, ctx.source.playerOrException)) 1 else 0
                        })
                        .then(Commands.argument("name", StringArgumentType.word()).executes { ctx ->
                            val player = ctx.source.playerOrException
                            val target = ctx.source.server.playerList.getPlayerByName(StringArgumentType.getString(ctx, "name"))
                            if (target == null) {
                                ctx.source.sendFailure(Component.translatable("cobblemarket.peek.target_offline"))
                                0
                            } else if (PeekService.start(ctx.source.server, player, target)) 1 else 0
                        })
                )
                .then(
                    Commands.literal("points").then(Commands.literal("update").executes { ctx ->
                        if (!MarketPermissions.isServerOwner(ctx.source)) {
                            ctx.source.sendFailure(Component.translatable("cobblemarket.perm.owner_only"))
                            0
                        } else if (PointsRankingExport.export(ctx.source.server, true)) {
                            ctx.source.sendSuccess({ Component.translatable("cobblemarket.points.ranking_updated") }, true)
                            1
                        } else {
                            ctx.source.sendFailure(Component.translatable("cobblemarket.points.ranking_failed"))
                            0
                        }
                    })
                )
        )
    }
}
