package com.braronix.cobblemarket.finance

import java.util.UUID
import net.minecraft.network.chat.Component
import net.minecraft.server.MinecraftServer
import net.minecraft.server.ServerScoreboard
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.scores.Objective
import net.minecraft.world.scores.ScoreHolder
import net.minecraft.world.scores.criteria.ObjectiveCriteria

/**
 * Keeps card status mirrored into player tags + scoreboard scores.
 *   score 1 = holds card, 0 = doesn't
 */
object CardStatusSync {

    const val TAG_PURPLE = "cobblemarket_purple_card"
    const val TAG_BLACK = "cobblemarket_black_card"
    private const val LEGACY_TAG_PURPLE = "cobblemarket:purple_card"
    private const val LEGACY_TAG_BLACK = "cobblemarket:black_card"
    const val SCORE_PURPLE = "cm_purple"
    const val SCORE_BLACK = "cm_black"

    fun sync(server: MinecraftServer, uuid: UUID) {
        // Offline players are skipped, and their tags and scores stay as they were.
        val player = server.playerList.getPlayer(uuid) ?: return
        sync(server, player)
    }

    fun sync(server: MinecraftServer, player: ServerPlayer) {
        val state = FinanceState.get(server)
        val purple = state.isPurpleCardHolder(player.uuid)
        val black = state.isBlackCardHolder(player.uuid)
        setTag(player, TAG_PURPLE, purple)
        setTag(player, TAG_BLACK, black)
        // The old colon-style tags are dropped on every sync, so only the current names remain.
        player.removeTag(LEGACY_TAG_PURPLE)
        player.removeTag(LEGACY_TAG_BLACK)
        setScore(server, player, SCORE_PURPLE, purple, "CobbleMarket Purple Card")
        setScore(server, player, SCORE_BLACK, black, "CobbleMarket Black Card")
    }

    private fun setTag(player: ServerPlayer, tag: String, on: Boolean) {
        if (on) player.addTag(tag) else player.removeTag(tag)
    }

    private fun setScore(
        server: MinecraftServer,
        player: ServerPlayer,
        name: String,
        on: Boolean,
        displayName: String,
    ) {
        val scoreboard: ServerScoreboard = server.scoreboard
        // Created on first use as a dummy integer objective, so no setup command is needed before
        // scores are written.
        val objective: Objective = scoreboard.getObjective(name)
            ?: scoreboard.addObjective(
                name, ObjectiveCriteria.DUMMY,
                Component.literal(displayName),
                ObjectiveCriteria.RenderType.INTEGER, false, null,
            )
        // Writes 0 instead of resetting, so every synced player has an explicit score for each
        // card.
        scoreboard.getOrCreatePlayerScore(player as ScoreHolder, objective).set(if (on) 1 else 0)
    }
}
