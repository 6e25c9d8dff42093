package com.braronix.cobblemarket.currency.rewards

import com.cobblemon.mod.common.api.battles.model.PokemonBattle
import com.cobblemon.mod.common.api.battles.model.actor.ActorType
import com.cobblemon.mod.common.api.events.CobblemonEvents
import com.cobblemon.mod.common.entity.npc.NPCBattleActor
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.util.getPlayer
import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.config.CobbleMarketConfig
import com.braronix.cobblemarket.currency.CurrencyService
import com.braronix.cobblemarket.currency.MarketCurrency
import com.braronix.cobblemarket.currency.PointsAuditLogger
import com.braronix.cobblemarket.currency.PointsLogType
import com.braronix.cobblemarket.currency.PointsState
import com.braronix.cobblemarket.network.sendSound
import com.braronix.cobblemarket.platform.registerServerDataReload
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import net.minecraft.server.packs.resources.ResourceManager
import java.util.LinkedHashMap
import java.util.Random
import java.util.UUID

/**
 * Subscribes to Cobblemon gameplay events at startup and grants points per the loaded
 * reward rules. Listeners are always registered but every reward goes through
 * [rules] and the master/category gates, so a disabled or empty configuration grants nothing.
 */
object PointsRewards {
    @Volatile
    private var rules: RewardRules = RewardRules.empty()
    private val random = Random()
    private var warnedDisabled = false

    /** Canonical identity of the reward-rules data reload. */
    const val RELOAD_ID = "cobblemarket:points_rewards"

    /**
     * Per-player gains waiting out the merge window: accumulated amount and the millis timestamp
     * at which the message is shown.
     */
    private data class Pending(var amount: Long, val dueAt: Long)

    /** One merging actionbar session per player, keyed by uuid. */
    private val pending = LinkedHashMap<UUID, Pending>()

    /** Amounts gained within this window merge into one combined actionbar message. */
    private const val MERGE_WINDOW_MS = 1000L

    /** Master + reward-system config gate. */
    private val enabled: Boolean
        get() = CobbleMarketConfig.pointsEnabled && CobbleMarketConfig.pointsRewardsEnabled

    /** Wires the reward-rules reload and the gameplay event listeners. Call once at startup. */
    fun register() {
        registerServerDataReload(ResourceLocation.parse(RELOAD_ID)) { manager, server -> onReload(manager, server) }
        registerEvents()
    }

    fun onReload(manager: ResourceManager, server: MinecraftServer) {
        rules = RewardRules.load(server)
        // Resetting the flag lets a warning tied to the disabled state fire again after each
        // reload.
        warnedDisabled = false
        // Rules present while the reward system is off only produce an info line.
        if (rules.ordered.isNotEmpty() && !enabled) {
            CobbleMarket.LOGGER.info(
                "RP reward rules: {} rule(s) are configured but the reward system is OFF " +
                    "(enable it in the server config when you need it)",
                rules.ordered.size,
            )
        }
    }

    private fun registerEvents() {
        // Captures
        CobblemonEvents.POKEMON_CAPTURED.subscribe { event ->
            onPokemonEvent(RewardEvent.CAPTURE, event.player, event.pokemon)
        }
        // Egg hatches
        CobblemonEvents.HATCH_EGG_POST.subscribe { event ->
            onPokemonEvent(RewardEvent.HATCH, event.player, event.pokemon)
        }
        // A pokemon is revived from a fossil
        CobblemonEvents.FOSSIL_REVIVED.subscribe { event ->
            val player = event.player ?: return@subscribe
            onPokemonEvent(RewardEvent.FOSSIL_REVIVED, player, event.pokemon)
        }
        // A Pokemon successfully evolved
        CobblemonEvents.EVOLUTION_COMPLETE.subscribe { event ->
            val player = event.pokemon.ownerPlayer ?: return@subscribe
            onPokemonEvent(RewardEvent.EVOLUTION, player, event.pokemon)
        }
        // A battle - won battles grant rewards and defeated NPCs record toward the NPC target.
        CobblemonEvents.BATTLE_VICTORY.subscribe { event ->
            // PvP battles are not rewarded
            if (event.battle.isPvP) return@subscribe
            // Battles ended by a wild capture are not rewarded
            if (event.wasWildCapture) return@subscribe
            // Pokemon defeated
            val defeated = event.losers
                .filter { it.type == ActorType.WILD || it.type == ActorType.NPC }
                .flatMap { loser ->
                    loser.pokemonList.filter { it.faintedAt != null }.mapNotNull { it.originalPokemon }
                }
            // NPC defeated
            val defeatedNpcs = event.losers
                .filter { it.type == ActorType.NPC }
                .mapNotNull { (it as? NPCBattleActor)?.npc?.npc?.id?.toString() }
            // Every player on a winning actor is evaluated on its own, so each one can be granted
            // for the same fighters and defeated Pokemon.
            for (winner in event.winners) {
                if (winner.type != ActorType.PLAYER) continue
                for (playerId in winner.playerUUIDs) {
                    val player = playerId.getPlayer() ?: continue
                    // Active Pokemon that faced at least one opponent
                    val fighters = winner.side.activePokemon
                        .filter { it.battlePokemon?.facedOpponents?.isNotEmpty() == true }
                        .mapNotNull { it.battlePokemon?.originalPokemon }
                    for (pokemon in fighters) {
                        // Each qualifying fighter is a separate evaluation, so one battle can
                        // grant several SELF rewards.
                        onPokemonEvent(RewardEvent.BATTLE_VICTORY, player, pokemon, RewardTarget.SELF, event.battle)
                    }
                    for (pokemon in defeated) {
                        // The defeated list is shared by all winners and built only from fainted
                        // wild or NPC Pokemon.
                        onPokemonEvent(RewardEvent.BATTLE_VICTORY, player, pokemon, RewardTarget.OPPONENT, event.battle)
                    }
                    for (npcId in defeatedNpcs) {
                        // A defeated NPC without a resolvable id is left out of the list and never
                        // rewarded.
                        onNpcVictory(player, npcId, event.battle)
                    }
                }
            }
        }
    }

    /** Evaluates the rules of [kind] against one Pokemon and grants the first eligible rule. */
    private fun onPokemonEvent(
        kind: RewardEvent,
        player: ServerPlayer,
        pokemon: Pokemon,
        target: RewardTarget = RewardTarget.SELF,
        battle: PokemonBattle? = null,
    ) {
        if (!enabled) {
            return
        }
        // Reading the volatile field once keeps every rule in this pass from the same table even
        // if a reload swaps rules mid-loop.
        val table = rules // one stable snapshot for the whole pass
        val candidates = table.forEvent(kind)
        if (candidates.isEmpty() || player.isRemoved) {
            return
        }
        val server = player.server
        val speciesId = pokemon.species.resourceIdentifier.toString()
        // Lazy, so the form and aspect union is computed only if a rule reaches the condition
        // check.
        val formAspectUnion by lazy { RewardCondition.formAspectUnion(pokemon.species) }
        val state = RewardProgressState.get(server)
        val worldDay = worldDay(server)

        for (rule in candidates) {
            if (rule.target != target) {
                debug(table, rule, "skipped (target ${rule.target.key}; evaluating ${target.key})")
                continue
            }
            if (!rule.battleType.matches(battle)) {
                debug(table, rule, "skipped (battleType ${rule.battleType.key})")
                continue
            }
            if (!rule.condition.matches(pokemon, formAspectUnion)) {
                debug(table, rule, "no match (condition)")
                continue
            }
            // Hits are counted per subject and rule fingerprint, so the same species under two
            // rules is tracked separately.
            val hits = state.hitCount(player.uuid, hitKey(speciesId, rule))
            if (rule.repeat == RewardRepeat.ONCE && hits > 0) {
                debug(table, rule, "skipped (already rewarded once for $speciesId)")
                continue
            }
            // The roll uses the hit count so repeated rewards for the same subject can follow the
            // decay table; null means this roll paid nothing and the next rule is tried.
            val amount = rule.rolledAmount(hits, random)
            if (amount == null) {
                debug(table, rule, "skipped (decay table rolled 0 for $speciesId)")
                continue
            }
            val cap = rule.dailyCap
            // The daily cap is checked against the total already granted today, so one grant can
            // push the total past the cap; only the next grant is blocked.
            if (cap != null && state.dailyTotal(player.uuid, kind.key, worldDay) >= cap) {
                debug(table, rule, "skipped (daily cap $cap reached for ${kind.key})")
                continue
            }
            val maxCount = rule.dailyCount
            // The count is keyed by the rule fingerprint while the cap is keyed by event, so
            // several rules of one event share a cap but each keeps its own count.
            if (maxCount != null && state.dailyCount(player.uuid, rule.fingerprint(), worldDay) >= maxCount) {
                debug(table, rule, "skipped (daily count $maxCount reached)")
                continue
            }
            // Returning after the first grant means rule order decides which reward applies when
            // several match.
            grant(server, player, rule, amount, speciesId)
            return // first eligible rule wins
        }
    }

    /** Evaluates the battle-victory rules' NPC targets against one defeated NPC trainer. */
    private fun onNpcVictory(player: ServerPlayer, npcId: String, battle: PokemonBattle?) {
        if (!enabled) {
            return
        }
        val table = rules
        val candidates = table.forEvent(RewardEvent.BATTLE_VICTORY)
        if (candidates.isEmpty() || player.isRemoved) {
            return
        }
        val server = player.server
        val state = RewardProgressState.get(server)
        val worldDay = worldDay(server)
        // The prefix keeps NPC hit keys apart from species hit keys that share the same rule
        // fingerprint.
        val subject = "npc:$npcId"

        for (rule in candidates) {
            // NPC rules are skipped here silently, without a debug line, since every Pokemon rule
            // in this event would otherwise log.
            if (rule.target != RewardTarget.NPC) {
                continue
            }
            if (!rule.npc.contains(npcId)) {
                debug(table, rule, "skipped (npc $npcId not in rule)")
                continue
            }
            if (!rule.battleType.matches(battle)) {
                debug(table, rule, "skipped (battleType ${rule.battleType.key})")
                continue
            }
            val hits = state.hitCount(player.uuid, hitKey(subject, rule))
            if (rule.repeat == RewardRepeat.ONCE && hits > 0) {
                debug(table, rule, "skipped (already rewarded once for $subject)")
                continue
            }
            val amount = rule.rolledAmount(hits, random)
            if (amount == null) {
                debug(table, rule, "skipped (decay table rolled 0 for $subject)")
                continue
            }
            val cap = rule.dailyCap
            // The cap uses the rule's event key, which here is the battle-victory key, so NPC and
            // Pokemon victory grants share one daily total.
            if (cap != null && state.dailyTotal(player.uuid, rule.event.key, worldDay) >= cap) {
                debug(table, rule, "skipped (daily cap $cap reached for ${rule.event.key})")
                continue
            }
            val maxCount = rule.dailyCount
            if (maxCount != null && state.dailyCount(player.uuid, rule.fingerprint(), worldDay) >= maxCount) {
                debug(table, rule, "skipped (daily count $maxCount reached)")
                continue
            }
            grant(server, player, rule, amount, subject)
            return
        }
    }

    /** Pays the rewarded amount, records progress and toasts the player. */
    private fun grant(server: MinecraftServer, player: ServerPlayer, rule: RewardRule, amount: Long, subject: String) {
        val state = RewardProgressState.get(server)
        // Progress is recorded from the amount actually credited, not the rolled amount, so a
        // partial credit counts only what was paid.
        val actual = CurrencyService.give(player, MarketCurrency.POINTS, amount)
        if (actual <= 0L) {
            // Nothing was credited, so no progress is recorded
            return
        }
        // Hits are recorded only after a positive credit, so a failed payment leaves a ONCE rule
        // still claimable.
        state.recordHit(player.uuid, hitKey(subject, rule))
        state.addDaily(player.uuid, rule.event.key, worldDay(server), actual)
        if (rule.dailyCount != null) {
            state.addDailyCount(player.uuid, rule.fingerprint(), worldDay(server), 1)
        }
        // The index is shown one-based, so the first rule in a file reads as #1.
        val source = "${rule.sourceFile} #${rule.indexInFile + 1} (${rule.event.key}) · $subject"
        PointsAuditLogger.log(
            PointsLogType.REWARD, player.uuid, player.name.string, actual,
            PointsState.get(server).getBalance(player.uuid), "系统",
            "奖励规则 $source", "Reward rule $source",
        )
        // This logs against the current rules field, not the snapshot used for evaluation, so a
        // reload in between can change whether it prints.
        debug(rules, rule, "granted $actual for $subject")
        queueActionBar(player, actual)
    }

    /** Logs the outcome for one candidate rule when debug is enabled for its source file. */
    private fun debug(table: RewardRules, rule: RewardRule, message: String) {
        if (!table.debugEnabled(rule.sourceFile)) {
            return
        }
        CobbleMarket.LOGGER.info(
            "[RP reward debug] {} #{} ({}) — {}",
            rule.sourceFile,
            rule.indexInFile + 1,
            rule.event.key,
            message,
        )
    }

    /** Actionbar for the reward; grants within the merge window are combined into one message. */
    private fun queueActionBar(player: ServerPlayer, amount: Long) {
        val now = System.currentTimeMillis()
        val entry = pending[player.uuid]
        if (entry == null) {
            // The window opens at the first grant and is not extended by later ones, so a steady
            // stream still flushes at most once per second per player.
            pending[player.uuid] = Pending(amount, now + MERGE_WINDOW_MS)
        } else {
            // Adding to an open entry keeps its original dueAt; a later grant only raises the
            // shown total.
            entry.amount += amount
        }
    }

    /** Flushes merged actionbar toasts whose window has elapsed. */
    fun onServerTick(server: MinecraftServer) {
        if (pending.isEmpty()) {
            return
        }
        val now = System.currentTimeMillis()
        // The keys are copied into a list first because removing from the map while iterating its
        // live view would throw ConcurrentModificationException.
        for (uuid in pending.filterValues { it.dueAt <= now }.keys.toList()) {
            val entry = pending.remove(uuid) ?: continue
            // An entry whose player has left is still removed, so the pending amount for an
            // offline player is dropped rather than kept for later.
            val player = server.playerList.getPlayer(uuid) ?: continue
            // A merged total of zero or less shows no toast and plays no sound.
            if (entry.amount <= 0) {
                continue
            }
            val message = Component.translatable("cobblemarket.points.reward_gained")
                .append(CurrencyService.amountText(entry.amount, MarketCurrency.POINTS))
            player.displayClientMessage(message, true)
            sendSound(player, "points_in")
        }
    }

    /** Clears merge sessions and resets the rules to an empty snapshot. */
    fun reset() {
        pending.clear()
        rules = RewardRules.empty()
        warnedDisabled = false
    }

    /** Progress key of one rule applied to one subject. */
    private fun hitKey(subject: String, rule: RewardRule): String =
        "$subject@${rule.fingerprint()}"

    /** Integer world day (24000 game ticks) for daily-cap windows. */
    private fun worldDay(server: MinecraftServer): Long = server.overworld().gameTime / 24000L
}
