package com.braronix.cobblemarket.currency.rewards

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.server.MinecraftServer

/**
 * Every reward rule loaded from the datapack, indexed by [RewardEvent]. Built via [load].
 *
 * Datapack layout:
 * ```
 * data/<namespace>/points_rewards/<anything>.json
 * ```
 * Each file must be its own `.json` directly under `points_rewards/` (subfolders are ignored).
 * Each file holds **one event's** worth of rules:
 * ```
 * {
 *   "debug": false,                 // optional, per-file
 *   "event": "battle_victory",      // sets the event for every rule below
 *   "repeat": "unlimited",          // defaults to "once" (event-level, the default for every rule)
 *   "daily_cap": null,              // optional default for every rule; must be a positive number when set
 *   "rules": [
 *     {
 *       "amount": 10,               // A number = fixed; a [min, max] array = a range. Cannot be combined with "decay".
 *       "decay": [10, 5, 5],        // alternative to "amount": a list of amounts. Only used when "repeat" is "decay"
 *                                   //   on this rule, else the decay table is ignored (a warning is logged).
 *       "repeat": "decay",          // optional, per-rule override of the file-level default
 *       "daily_cap": null,          // optional, per-rule override of the file-level default
 *       "daily_count": 3,           // optional positive number
 *       "target": "self",           // battle_victory only: "self" (default) | "opponent" | "npc". Other events ignore it
 *       "battleType": "any",        // battle_victory only: "any" (default) | "wild" | "npc". Other events ignore it
 *       "npc": ["yourpack:elite_four_lorelei"],   // battle_victory with "target": "npc" only: non-empty list of
 *                                   //   Cobblemon NPC class ids
 *       "species": ["pikachu"],     // optional Pokémon filters
 *       "namespace": "cobblemon",   // optional
 *       "aspects": ["shiny"],       // optional
 *       "variantAspects": ["gmax"], // optional
 *       "labels": ["Pseudo", "Sub-Legendary"], // optional
 *       "shiny": true,              // optional TRISTATE: true, false, or omitted/null = don't care
 *       "alpha": true,              // optional TRISTATE
 *       "ht": false,                // optional TRISTATE
 *       "minPerfectIvs": 4,         // optional, clamped to 0..6; 0 = no gate
 *       "level": [50, 100],         // optional — [min, max], or a single number used as the minimum
 *       "excludeSpecies": ["cosmoem"],
 *       "excludeNamespace": ["bpsdb"],
 *       "excludeLabels": ["Legendary"],
 *       "excludeAspects": ["shadow"],
 *       "excludeVariantAspects": ["gmax"]
 *     },
 *     { "amount": 25, "aspects": ["shiny"] }
 *   ]
 * }
 * ```
 *
 * A rule containing any key not listed above is skipped. Rules with `"target": "npc"` drop all
 * Pokémon conditions.
 */
class RewardRules(
    /** Every rule, in source order: files sorted namespace→path, and rules within a file kept in array order. */
    val ordered: List<RewardRule>,
    /** Each source file's debug flag and rule list. */
    val files: List<RewardRuleFile>,
) {
    /**
     * groupBy keeps the encounter order, so each event's list follows the same source order as
     * ordered.
     */
    val byEvent: Map<RewardEvent, List<RewardRule>> = ordered.groupBy { it.event }

    /**
     * An event with no rules gets an empty list rather than null.
     */
    fun forEvent(event: RewardEvent): List<RewardRule> = byEvent[event] ?: emptyList()

    /** `true` when debug logging was enabled for this file in JSON. */
    fun debugEnabled(file: String): Boolean = files.any { it.file == file && it.debug }

    companion object {
        /** The folder (under each datapack's `data/`) scanned for reward-rule files. */
        const val SUBDIR = "points_rewards"

        private const val JSON_SUFFIX = ".json"

        /** Keys understood inside a rule object. Anything else is a likely typo and the whole rule is skipped. */
        private val KNOWN_KEYS = setOf(
            "amount",
            "decay",
            "repeat",
            "daily_cap",
            "daily_count",
            "target",
            "battleType",
            "npc",
            "species",
            "namespace",
            "aspects",
            "variantAspects",
            "labels",
            "shiny",
            "alpha",
            "ht",
            "minPerfectIvs",
            "level",
            "excludeSpecies",
            "excludeNamespace",
            "excludeLabels",
            "excludeAspects",
            "excludeVariantAspects",
        )

        /** A ruleset that grants nothing. */
        fun empty(): RewardRules = RewardRules(emptyList(), emptyList())

        /**
         * Scans [SUBDIR] in every enabled data pack and parses each file. Tolerant: a bad file or a
         * bad rule is logged and skipped.
         */
        fun load(server: MinecraftServer): RewardRules {
            val loaded = mutableListOf<RewardRuleFile>()
            val manager = server.resourceManager
            val discovered = try {
                manager
                    .listResources(SUBDIR) { id ->
                        val path = id.path
                        // The single-slash check excludes subfolders. For example,
                        // "points_rewards/a/b.json" has two slashes and is dropped.
                        path.startsWith("$SUBDIR/") &&
                            path.endsWith(JSON_SUFFIX) &&
                            path.count { it == '/' } == 1
                    }
                    .keys
                    .sortedWith(compareBy({ it.namespace }, { it.path }))
            } catch (e: Exception) {
                CobbleMarket.LOGGER.warn("RP reward rules: failed to list datapack resources — {}", e.message)
                emptyList()
            }
            for (fileId in discovered) {
                val relative = "${fileId.namespace}:${fileId.path}"
                val resource = try {
                    // Only the last (highest-priority) entry of the resource stack is read, so a file
                    // with the same id in several packs is not merged.
                    manager.getResourceStack(fileId).lastOrNull()
                } catch (e: Exception) {
                    CobbleMarket.LOGGER.warn("RP reward rules: failed to open {} — {}", relative, e.message)
                    null
                }
                if (resource == null) {
                    CobbleMarket.LOGGER.warn("RP reward rules: {} not found in any enabled pack — skipped", relative)
                    continue
                }
                // Any parse or read failure drops just this file, and loading carries on with the
                // next one.
                try {
                    resource.openAsReader().use { reader ->
                        val root = JsonParser.parseReader(reader)
                        if (!root.isJsonObject) {
                            CobbleMarket.LOGGER.warn("RP reward rules: {} is not a JSON object — skipped", relative)
                        } else {
                            loaded += parseFile(relative, root.asJsonObject)
                        }
                    }
                } catch (e: Exception) {
                    CobbleMarket.LOGGER.warn("RP reward rules: failed to read {} — {}", relative, e.message)
                }
            }
            // Flattening keeps the file order and then the array order inside each file, which is
            // what ordered promises.
            val ordered = loaded.flatMap { it.rules }
            logSummary(loaded, ordered)
            return RewardRules(ordered, loaded)
        }

        /** One concise summary line, split by event so a forgotten wiring is immediately visible. */
        private fun logSummary(files: List<RewardRuleFile>, ordered: List<RewardRule>) {
            // The file count may be non-zero here when every file was skipped or empty.
            if (ordered.isEmpty()) {
                CobbleMarket.LOGGER.info("RP reward rules: no rule loaded ({} file(s) under data/*/{})", files.size, SUBDIR)
                return
            }
            // Every event is listed, including those with zero rules, so an event with no rules
            // stands out in the log line.
            val byEvent = RewardEvent.entries.joinToString(", ") { event -> "${event.key}=${ordered.count { it.event == event }}" }
            CobbleMarket.LOGGER.info("RP reward rules: {} rule(s) loaded from {} file(s) [{}]", ordered.size, files.size, byEvent)
        }

        // -------------------------------------------------------------------------------------
        // File parsing
        // -------------------------------------------------------------------------------------

        private fun parseFile(file: String, obj: JsonObject): RewardRuleFile {
            // asBoolean on a non-boolean primitive does not throw here. Gson parses strings such
            // as "true", and anything else as false.
            val debug = obj.get("debug")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false

            val asString = obj.get("event")?.takeIf { it.isJsonPrimitive }?.asString
            val event = RewardEvent.fromJson(asString)
            if (event == null) {
                CobbleMarket.LOGGER.warn(
                    "RP reward rules: {} skipped — \"event\" is missing or unknown (expected one of {})",
                    file,
                    RewardEvent.entries.joinToString(", ") { it.key },
                )
                // The file is kept with no rules, so debugEnabled still reports its flag.
                return RewardRuleFile(file, debug, emptyList())
            }

            val defaultRepeat = obj.get("repeat")?.takeIf { it.isJsonPrimitive }?.asString?.let { raw ->
                RewardRepeat.fromJson(raw) ?: run {
                    CobbleMarket.LOGGER.warn("RP reward rules: {} — unknown \"repeat\" value \"{}\", falling back to \"once\"", file, raw)
                    RewardRepeat.ONCE
                }
            } ?: RewardRepeat.ONCE

            // A present but invalid file-level cap is warned about and treated as no cap.
            val defaultCap = parsePositiveLong(obj.get("daily_cap"), file, "daily_cap")

            // A missing or non-array "rules" field is treated like an empty array. The file is
            // still recorded so its debug flag is kept.
            val rulesArray = obj.get("rules")?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
            if (rulesArray.size() == 0) {
                CobbleMarket.LOGGER.warn("RP reward rules: {} has no \"rules\" array — nothing to load", file)
                return RewardRuleFile(file, debug, emptyList())
            }

            val rules = rulesArray.mapIndexedNotNull { index, element ->
                if (!element.isJsonObject) {
                    CobbleMarket.LOGGER.warn("RP reward rules: {} rule #{} skipped — not a JSON object", file, index + 1)
                    null
                } else {
                    parseRule(file, index, event, defaultRepeat, defaultCap, element.asJsonObject)
                }
            }
            return RewardRuleFile(file, debug, rules)
        }

        private fun parseRule(file: String, index: Int, event: RewardEvent, defaultRepeat: RewardRepeat, defaultCap: Long?, obj: JsonObject): RewardRule? {
            // The rule number is 1-based for logs, while the index stored on RewardRule stays
            // 0-based.
            val where = "$file rule #${index + 1}"

            // Strict key check: reject any key this loader doesn't understand, so a typo like
            // "ammount" fails LOUDLY instead of quietly yielding a rule wider than its author intended.
            val unknown = obj.keySet().filter { it !in KNOWN_KEYS }
            // This skips the whole rule, so one typo drops every filter and amount it carried
            // rather than producing a partial rule.
            if (unknown.isNotEmpty()) {
                CobbleMarket.LOGGER.warn(
                    "RP reward rules: {} skipped — unknown key(s): {} (known keys: {})",
                    where,
                    unknown.joinToString(", "),
                    KNOWN_KEYS.sorted().joinToString(", "),
                )
                return null
            }

            // Either a fixed amount, or an amount RANGE. JSON shape encodes the intent: a single
            // number = fixed; a [min, max] array = a range (stored as amountMin..amountMax).
            val amountField = obj.get("amount")
            val decayField = obj.get("decay")
            // A key present with JSON null still counts as present, so "amount": null plus "decay"
            // is rejected.
            if (amountField != null && decayField != null) {
                CobbleMarket.LOGGER.warn("RP reward rules: {} skipped — \"amount\" and \"decay\" cannot be used together (decay replaces the fixed amount)", where)
                return null
            }
            var amount: Long? = null
            var amountMin: Long? = null
            var amountMax: Long? = null
            var decay: List<Long>? = null
            if (decayField != null) {
                decay = parseAmountList(decayField)
                // An empty array or one holding a non-number both skip the rule. A zero entry is
                // still accepted, because parseAmount clamps negatives to 0.
                if (decay == null || decay.isEmpty()) {
                    CobbleMarket.LOGGER.warn("RP reward rules: {} skipped — \"decay\" must be a non-empty list of numbers", where)
                    return null
                }
            } else if (amountField == null) {
                CobbleMarket.LOGGER.warn("RP reward rules: {} skipped — missing \"amount\" (a number, or [min, max])", where)
                return null
            } else if (amountField.isJsonArray) {
                val pair = parseAmountList(amountField)
                // Only the length is checked here. A zero or negative element passes because
                // parseAmount turns it into 0.
                if (pair == null || pair.size != 2) {
                    CobbleMarket.LOGGER.warn("RP reward rules: {} skipped — \"amount\" range must be [min, max] (two positive numbers)", where)
                    return null
                }
                // The bounds are sorted, so [50, 10] is stored as 10..50. parseAmount clamps
                // negatives to 0, so [0, 5] or [-3, 5] still loads with amountMin 0.
                amountMin = minOf(pair[0], pair[1])
                amountMax = maxOf(pair[0], pair[1])
            } else {
                val single = parseAmount(amountField)
                if (single == null || single <= 0L) {
                    CobbleMarket.LOGGER.warn("RP reward rules: {} skipped — \"amount\" must be a positive number", where)
                    return null
                }
                amount = single
            }

            // A per-rule "repeat" that is present but unknown falls back to ONCE, not to the
            // file-level default.
            val repeat = obj.get("repeat")?.takeIf { it.isJsonPrimitive }?.asString?.let { raw ->
                RewardRepeat.fromJson(raw) ?: run {
                    CobbleMarket.LOGGER.warn("RP reward rules: {} — unknown \"repeat\" value \"{}\", falling back to \"once\"", where, raw)
                    RewardRepeat.ONCE
                }
            } ?: defaultRepeat
            // The rule is still loaded. The decay list is carried on it, but amount, amountMin and
            // amountMax are all null.
            if (decay != null && repeat != RewardRepeat.DECAY) {
                CobbleMarket.LOGGER.warn("RP reward rules: {} — \"decay\" is only used when \"repeat\" is \"decay\" (this rule repeats as \"{}\", so the decay table is ignored)", where, repeat.key)
            }

            val cap = obj.get("daily_cap")
                ?.let { parsePositiveLong(it, file, "daily_cap") }
                ?: defaultCap

            // An invalid "daily_count" skips the whole rule.
            val dailyCount = obj.get("daily_count")?.let { el ->
                val value = parsePositiveLong(el, file, "daily_count") ?: return null
                // Values above Int.MAX_VALUE are clamped rather than rejected, so a huge count
                // still loads as 2147483647.
                value.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            }

            var target = RewardTarget.SELF
            var battleType = RewardBattleType.ANY
            var npc: List<String> = emptyList()
            // Target and battleType are only validated for battle_victory. For other events they
            // keep SELF/ANY, and npc stays empty.
            if (event == RewardEvent.BATTLE_VICTORY) {
                obj.get("target")?.let { el ->
                    target = el.takeIf { it.isJsonPrimitive }?.asString?.let { RewardTarget.fromJson(it) } ?: run {
                        CobbleMarket.LOGGER.warn("RP reward rules: {} skipped — \"target\" must be \"self\", \"opponent\" or \"npc\" (got: {})", where, el.toString())
                        return null
                    }
                }
                obj.get("battleType")?.let { el ->
                    battleType = el.takeIf { it.isJsonPrimitive }?.asString?.let { RewardBattleType.fromJson(it) } ?: run {
                        CobbleMarket.LOGGER.warn("RP reward rules: {} skipped — \"battleType\" must be \"any\", \"wild\" or \"npc\" (got: {})", where, el.toString())
                        return null
                    }
                }
                if (target == RewardTarget.NPC) {
                    npc = readStringList(obj, "npc")
                    if (npc.isEmpty()) {
                        CobbleMarket.LOGGER.warn("RP reward rules: {} skipped — \"target\": \"npc\" requires a non-empty \"npc\" list (Cobblemon NPC class id, e.g. \"yourpack:elite_four_lorelei\")", where)
                        return null
                    }
                } else if (obj.has("npc")) {
                    CobbleMarket.LOGGER.warn("RP reward rules: {} skipped — \"npc\" is only used with \"target\": \"npc\"", where)
                    return null
                }
            } else if (obj.has("target") || obj.has("battleType") || obj.has("npc")) {
                CobbleMarket.LOGGER.warn("RP reward rules: {} — \"target\" / \"battleType\" / \"npc\" only apply to event \"battle_victory\"; ignored", where)
            }

            val level = readLevel(obj, where)

            // Pokémon filters.
            val species = readStringList(obj, "species")
            val namespace = obj.get("namespace")?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.takeIf { it.isNotEmpty() }
            val aspects = readStringList(obj, "aspects")
            val variantAspects = readStringList(obj, "variantAspects")
            val labels = readStringList(obj, "labels")
            // Tristate filters: true, false, or null = don't care.
            val shiny = readTristate(obj, "shiny", where)
            val alpha = readTristate(obj, "alpha", where)
            val ht = readTristate(obj, "ht", where)
            // Clamped to the 6 IV stats; 0 = no gate.
            val minPerfectIvs = obj.get("minPerfectIvs")?.let { parseAmount(it) }?.toInt()?.coerceIn(0, 6) ?: 0
            // Exclusion lists — see RewardCondition: empty = no constraint, any match = fails the rule.
            val excludeSpecies = readStringList(obj, "excludeSpecies")
            val excludeNamespace = readStringList(obj, "excludeNamespace")
            val excludeLabels = readStringList(obj, "excludeLabels")
            val excludeAspects = readStringList(obj, "excludeAspects")
            val excludeVariantAspects = readStringList(obj, "excludeVariantAspects")
            val rawCondition = RewardCondition(
                species, namespace, aspects, variantAspects, labels,
                shiny, alpha, ht, minPerfectIvs, level?.first, level?.second,
                excludeSpecies, excludeNamespace, excludeLabels, excludeAspects, excludeVariantAspects,
            )
            // NPC rules grant on the trainer, not a Pokémon, so any Pokémon conditions are dropped
            // (with a warning when some were given).
            val condition = if (target == RewardTarget.NPC) {
                // Comparing against a default RewardCondition() detects whether any Pokémon filter
                // was given. This relies on the value equality of RewardCondition.
                if (rawCondition != RewardCondition()) {
                    CobbleMarket.LOGGER.warn("RP reward rules: {} — NPC rules ignore Pokémon conditions; they will not be used", where)
                }
                RewardCondition()
            } else {
                rawCondition
            }
            return RewardRule(event, file, index, repeat, condition, amount, amountMin, amountMax, decay, cap, target, battleType, npc, dailyCount)
        }

        /**
         * Reads [field] as a tristate Boolean: `true` or `false` as given, and `null` = don't care.
         * Anything else (a string, number, or object) is logged and treated as don't care.
         */
        private fun readTristate(obj: JsonObject, field: String, where: String): Boolean? {
            // An absent field and JSON null both mean don't care.
            val el = obj.get(field) ?: return null
            if (el.isJsonNull) return null
            if (el.isJsonPrimitive && el.asJsonPrimitive.isBoolean) return el.asBoolean
            CobbleMarket.LOGGER.warn("RP reward rules: {} — \"{}\" must be true or false (or omitted); value ignored", where, field)
            return null
        }

        /** The JSON integer behind [el] clamped to at least 0, or null if it's absent, null, or not a number. */
        private fun parseAmount(el: JsonElement?): Long? =
            try { if (el == null || el.isJsonNull || !el.isJsonPrimitive) null else el.asLong.coerceAtLeast(0L) } catch (e: Exception) { null }

        /** A list of amounts from a `[a, b, ...]` array, or null if it isn't an array of numbers. */
        private fun parseAmountList(el: JsonElement): List<Long>? {
            if (!el.isJsonArray) return null
            // The non-local return abandons the whole list on the first element that is not a
            // number, so [10, "x", 5] yields null rather than [10, 5].
            return el.asJsonArray.map { parseAmount(it) ?: return null }
        }

        private fun parsePositiveLong(element: JsonElement?, file: String, field: String): Long? {
            if (element == null || element.isJsonNull) return null
            val n = parseAmount(element)
            if (n != null && n > 0L) return n
            CobbleMarket.LOGGER.warn("RP reward rules: {} — \"{}\" must be a positive number, ignored", file, field)
            return null
        }

        /** A list of non-blank strings under [field], or empty if the field is absent / not an array. */
        private fun readStringList(obj: JsonObject, field: String): List<String> {
            val el = obj.get(field) ?: return emptyList()
            if (!el.isJsonArray) return emptyList()
            return el.asJsonArray.mapNotNull { e ->
                e.takeIf { it.isJsonPrimitive }?.asString?.trim()?.takeIf { it.isNotEmpty() }
            }
        }

        /**
         * Reads the optional `"level"` field into a ([min], [max]) pair (either null = unbounded).
         * Accepts `[min, max]` (a range) or a bare number (the minimum only). JSON `null`, or an
         * absent field, means no level condition.
         */
        private fun readLevel(obj: JsonObject, where: String): Pair<Int?, Int?>? {
            val el = obj.get("level") ?: return null
            if (el.isJsonNull) return null
            if (!el.isJsonArray && !el.isJsonPrimitive) {
                CobbleMarket.LOGGER.warn("RP reward rules: {} — \"level\" must be [min, max] or a number", where)
                return null
            }
            // A bare number becomes a one-element list, so nums[1] is null and only the minimum is
            // set. Array elements beyond the second are ignored.
            val nums: List<Long?> = if (el.isJsonArray) el.asJsonArray.map { parseAmount(it) } else listOf(parseAmount(el))
            var min = readLevelBound(nums.getOrNull(0))
            var max = readLevelBound(nums.getOrNull(1))
            // Swapping makes [100, 50] mean 50..100 instead of a range that can never match.
            if (min != null && max != null && min > max) { val t = min; min = max; max = t }
            return min to max
        }

        private fun readLevelBound(raw: Long?): Int? =
            if (raw != null && raw >= 0L) raw.toInt() else null
    }
}
