/*
 * Builds two Brigadier command trees on the dispatcher and hands each leaf to a service: the
 * market tree opens the screen, starts or stops peeks, rewrites the points export, and lists or
 * resets reward data, while the cobblemarket tree sends link previews. Most executors answer 1 on
 * success and 0 on refusal or failure, but the two listing commands answer their counts. Owner
 * checks go through MarketPermissions, inline for points update and through ownerOnly for every
 * rewards command. rewardsReset reads optional arguments from the context, so each reset node
 * passes flags saying which arguments it actually has.
 */
package com.braronix.cobblemarket.command

import com.braronix.cobblemarket.currency.PointsRankingExport
import com.braronix.cobblemarket.currency.rewards.RewardEvent
import com.braronix.cobblemarket.currency.rewards.RewardProgressState
import com.braronix.cobblemarket.market.BanState
import com.braronix.cobblemarket.network.ObjectPreviewNetwork
import com.braronix.cobblemarket.network.OpenMarketPayload
import com.braronix.cobblemarket.network.PhotoNetwork
import com.braronix.cobblemarket.peek.PeekService
import com.braronix.cobblemarket.permission.MarketPermissions
import com.braronix.cobblemarket.platform.sendToPlayer
import com.braronix.cobblemarket.util.PlayerNameText
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.mojang.brigadier.Command
import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.context.CommandContext
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.minecraft.network.chat.Component

/**
 * `/market` opens the market entry; `/market peek <name>` and `/market peek stop` start and end a peek
 * (PeekService checks the permission); `/market points update` rewrites the points ranking export now
 * (server owners and the console), as do `/market rewards labels|species` (what reward rules may name) and
 * `/market rewards reset all [<event>]|<player> [<event>]` (reward progress). `/cobblemarket share <id>` and
 * `/cobblemarket photo <id> [x y z]` are the chat links' commands: they send the clicking player the preview.
 */
object MarketCommands {
    fun register(dispatcher: CommandDispatcher<CommandSourceStack>) {
        dispatcher.register(
            Commands.literal("market")
                .executes { ctx ->
                    sendToPlayer(ctx.source.playerOrException, OpenMarketPayload(0))
                    // playerOrException throws a command error when the source is not a player, so
                    // the console gets that failure and no payload is sent.
                    1
                }
                .then(
                    Commands.literal("peek")
                        .then(Commands.literal("stop").executes { ctx ->
                            if (PeekService.stop(ctx.source.server, ctx.source.playerOrException)) 1 else 0
                        })
                        .then(Commands.argument("name", StringArgumentType.word()).executes { ctx ->
                            val player = ctx.source.playerOrException
                            // getPlayerByName only searches players currently online, so an
                            // offline or misspelled name yields null and the target_offline
                            // failure; word() limits the name to one unquoted token.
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
                            // The true flag also relays the message to other operators and the
                            // server log, as the reset summary below does.
                            ctx.source.sendSuccess({ Component.translatable("cobblemarket.points.ranking_updated") }, true)
                            1
                        } else {
                            ctx.source.sendFailure(Component.translatable("cobblemarket.points.ranking_failed"))
                            0
                        }
                    })
                )
                .then(
                    Commands.literal("rewards")
                        .then(Commands.literal("labels").executes { ctx -> ownerOnly(ctx) { rewardsLabelList(it) } })
                        .then(Commands.literal("species").executes { ctx -> ownerOnly(ctx) { rewardsSpeciesList(it) } })
                        .then(
                            Commands.literal("reset")
                                .then(Commands.literal("all").executes { ctx -> rewardsReset(ctx, false, false) }
                                    .then(Commands.argument("event", StringArgumentType.word()).executes { ctx -> rewardsReset(ctx, false, true) }))
                                .then(Commands.argument("player", StringArgumentType.word()).executes { ctx -> rewardsReset(ctx, true, false) }
                                    .then(Commands.argument("event", StringArgumentType.word()).executes { ctx -> rewardsReset(ctx, true, true) }))
                        )
                )
        )
        // One executor serves both the id-only node and the id x y z node, so both forms behave
        // identically; the coordinates are word() arguments that are never read here, so any
        // tokens are accepted.
        val photo = Command<CommandSourceStack> { ctx ->
            PhotoNetwork.sendPhoto(ctx.source.playerOrException, StringArgumentType.getString(ctx, "id"))
            1
        }
        dispatcher.register(
            Commands.literal("cobblemarket")
                .then(Commands.literal("share").then(Commands.argument("id", StringArgumentType.word()).executes { ctx ->
                    ObjectPreviewNetwork.sendPreview(ctx.source.playerOrException, ObjectPreviewNetwork.KIND_SHARE, StringArgumentType.getString(ctx, "id"))
                    // Share previews are tagged KIND_SHARE so ObjectPreviewNetwork can tell them
                    // apart from other preview kinds sent by the same call.
                    1
                }))
                .then(Commands.literal("photo").then(Commands.argument("id", StringArgumentType.word()).executes(photo)
                    // The place the photo was taken stays with the client, which read it from the link.
                    .then(Commands.argument("x", StringArgumentType.word()).then(Commands.argument("y", StringArgumentType.word())
                        .then(Commands.argument("z", StringArgumentType.word()).executes(photo))))))
        )
    }

    /** Runs [run] for server owners and the console; anyone else is refused. */
    private fun ownerOnly(ctx: CommandContext<CommandSourceStack>, run: (CommandSourceStack) -> Int): Int {
        // Whatever run returns becomes the command result; a refusal always returns 0 without
        // calling run.
        if (MarketPermissions.isServerOwner(ctx.source)) return run(ctx.source)
        ctx.source.sendFailure(Component.translatable("cobblemarket.perm.owner_only"))
        return 0
    }

    /** Each species label with how many species carry it, the most carried first. */
    private fun rewardsLabelList(source: CommandSourceStack): Int {
        // Every label of every species is flattened and counted per occurrence. For example,
        // "legendary" on 3 species and "starter" on 2 gives a header of 2, then legendary before
        // starter. Ties keep first-seen order because the sort is stable.
        val counts = PokemonSpecies.species.flatMap { it.labels }.groupBy { it }.mapValues { it.value.size }
        source.sendSuccess({ Component.translatable("cobblemarket.points.rewards.labels", counts.size) }, false)
        for ((label, count) in counts.entries.sortedByDescending { it.value }) {
            source.sendSuccess({ Component.translatable("cobblemarket.points.rewards.label_line", label, count) }, false)
        }
        // The distinct label count is the command result, so it is 0 when no species has labels.
        return counts.size
    }

    /** The species by namespace, the namespace with the most species first, each one's species by path. */
    private fun rewardsSpeciesList(source: CommandSourceStack): Int {
        val all = PokemonSpecies.species
        source.sendSuccess({ Component.translatable("cobblemarket.points.rewards.species", all.size) }, false)
        // Namespace counts come from one pass, but each namespace then filters the whole species
        // list again. With 2 namespaces and 1000 species, that is 1000 counting steps plus 2000
        // filter checks.
        val namespaces = all.groupingBy { it.resourceIdentifier.namespace }.eachCount().toList()
        for ((namespace, count) in namespaces.sortedByDescending { it.second }) {
            val paths = all.filter { it.resourceIdentifier.namespace == namespace }
                .sortedBy { it.resourceIdentifier.path }.joinToString(", ") { it.resourceIdentifier.path }
            source.sendSuccess({ Component.translatable("cobblemarket.points.rewards.species_line", namespace, count, paths) }, false)
        }
        return all.size
    }

    /** Resets reward progress of everyone or one player, of every event or the one named; answers how many players it reset. */
    private fun rewardsReset(ctx: CommandContext<CommandSourceStack>, onePlayer: Boolean, oneEvent: Boolean): Int = ownerOnly(ctx) { source ->
        val name = if (onePlayer) StringArgumentType.getString(ctx, "player") else null
        // Only the first component of the resolved value is used, as the player key given to
        // RewardProgressState.
        val player = name?.let { BanState.resolvePlayer(source.server, it) }
        // An unrecognised event name comes back null here and is rejected a few lines down, with
        // the list of valid names.
        val event = if (oneEvent) RewardEvent.fromJson(StringArgumentType.getString(ctx, "event")) else null
        // The player is checked before the event, so when both are wrong only player_not_found is
        // reported.
        if (name != null && player == null) {
            source.sendFailure(Component.translatable("cobblemarket.ban.player_not_found", PlayerNameText.of(name)))
            return@ownerOnly 0
        }
        if (oneEvent && event == null) {
            source.sendFailure(Component.translatable("cobblemarket.points.rewards.unknown_event",
                StringArgumentType.getString(ctx, "event"), RewardEvent.entries.joinToString(", ")))
            return@ownerOnly 0
        }
        val state = RewardProgressState.get(source.server)
        // The branches are picked by which arguments resolved. "reset all" calls resetAll and
        // reports its count. "reset all <event>" resets that event for everyone. "reset <player>"
        // reports 1 only when resetPlayer returns true. Player plus event does the same through
        // resetEventPlayer.
        val count = when {
            player == null && event == null -> state.resetAll()
            // Reaching this branch means event passed the null check above, so the assertion
            // cannot fail.
            player == null -> state.resetEventAll(event!!.key)
            event == null -> if (state.resetPlayer(player.first)) 1 else 0
            else -> if (state.resetEventPlayer(player.first, event.key)) 1 else 0
        }
        source.sendSuccess({
            if (event == null) Component.translatable("cobblemarket.points.rewards.reset", count)
            else Component.translatable("cobblemarket.points.rewards.reset_event", count, event.key)
        }, true)
        // The result is 1 even when count is 0, so a successful command does not imply that
        // anything was reset.
        1
    }
}
