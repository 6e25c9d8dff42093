package com.braronix.cobblemarket.permission

import com.braronix.cobblemarket.CobbleMarket
import com.braronix.cobblemarket.config.CobbleMarketConfig
import java.lang.reflect.Field
import java.util.concurrent.CopyOnWriteArrayList
import net.minecraft.commands.CommandSource
import net.minecraft.commands.CommandSourceStack
import net.minecraft.world.entity.player.Player

object MarketPermissions {
    const val PREFIX = "cobblemarket.admin."

    const val BLACKLIST = "cobblemarket.admin.blacklist"
    const val PRICE_LIMIT = "cobblemarket.admin.pricelimit"
    const val BAN = "cobblemarket.admin.ban"
    const val MARKET = "cobblemarket.admin.market"
    const val FINANCE = "cobblemarket.admin.finance"
    const val AUCTION = "cobblemarket.admin.auction"
    const val BUY_ORDER = "cobblemarket.admin.buyorder"
    const val MARKET_SWITCH = "cobblemarket.admin.marketswitch"
    const val HISTORY = "cobblemarket.admin.history"
    const val POINTS_CHECK = "cobblemarket.admin.points.check"
    const val POINTS_CODE = "cobblemarket.admin.points.code"
    const val POINTS_ORDER = "cobblemarket.admin.points.order"
    const val POINTS_SHOP = "cobblemarket.admin.points.shop"
    const val OVERVIEW = "cobblemarket.admin.overview"
    const val TELEPORT = "cobblemarket.admin.teleport"

    private val BUILTIN = listOf(
        MARKET, HISTORY, BAN, BLACKLIST, PRICE_LIMIT,
        AUCTION, BUY_ORDER, FINANCE, MARKET_SWITCH,
        POINTS_CHECK, POINTS_CODE, POINTS_ORDER, POINTS_SHOP,
        OVERVIEW, TELEPORT
    )

    private val externalNodes = CopyOnWriteArrayList<String>()

    /**
     * Built-in nodes come first, then external ones in the order they were registered.
     */
    val ALL: List<String>
        get() = if (externalNodes.isEmpty()) BUILTIN else BUILTIN + externalNodes

    /** Registers an extra admin node. Must start with [PREFIX]; duplicates are ignored. */
    fun registerExternalNode(node: String) {
        if (!node.startsWith(PREFIX)) {
            CobbleMarket.LOGGER.warn("MarketPermissions: external node '{}' ignored (must start with '{}')", node, PREFIX)
            return
        }
        // Nodes that repeat a built-in node are dropped too, so ALL lists each node once.
        if (node !in BUILTIN && !externalNodes.contains(node)) externalNodes.add(node)
    }

    // ==================== Server-console detection ====================

    private val OUTPUT_FIELD: Field? = try {
        // Picks the first declared field whose type is a CommandSource and opens it for reading.
        // If none exists, the value is null and no source is ever treated as the console.
        CommandSourceStack::class.java.declaredFields
            .firstOrNull { CommandSource::class.java.isAssignableFrom(it.type) }
            ?.also { it.isAccessible = true }
            ?: run {
                CobbleMarket.LOGGER.warn(
                    "ServerCommandSource has no CommandOutput field; console detection disabled " +
                    "(server-console-only commands will be rejected — edit config/cobblemarket.json by hand instead)"
                )
                null
            }
    } catch (e: Exception) {
        CobbleMarket.LOGGER.warn("Failed to resolve ServerCommandSource output field: {}", e.message)
        null
    }

    // ==================== Checks ====================

    /** Any player whose UUID the config lists as a server owner. Console handled separately. */
    fun isServerOwner(player: Player?): Boolean {
        if (player == null) return false
        return CobbleMarketConfig.isServerOwner(player.uuid)
    }

    fun has(player: Player?, node: String): Boolean {
        if (player == null) return false
        if (isServerOwner(player)) return true
        val server = player.server ?: return false
        // Exact string match against the player's stored nodes, with no prefix or wildcard
        // expansion.
        return PermissionState.get(server).getNodes(player.uuid).contains(node)
    }

    fun has(source: CommandSourceStack, node: String): Boolean {
        val entity = source.entity
        return when {
            entity is Player -> has(entity, node)
            // A non-player entity never passes, even though it has no UUID to look up. Only
            // sources without an entity reach the console check.
            entity != null -> false
            else -> isConsole(source)
        }
    }

    /** True only when the command source's output is the server itself, i.e. the server console. */
    fun isConsole(source: CommandSourceStack): Boolean {
        // Without the field, isConsole is always false, so console-only checks reject every
        // source.
        val field = OUTPUT_FIELD ?: return false
        val output = try { field.get(source) } catch (e: Exception) {
            CobbleMarket.LOGGER.warn("Failed to read command source output: {}", e.message)
            return false
        }
        // Identity check: only a source whose output is the server object itself counts. Any other
        // source without an entity fails.
        return output === source.server
    }

    /**
     * Console, or any player the config lists as a server owner.
     */
    fun isServerOwner(source: CommandSourceStack): Boolean {
        val entity = source.entity
        return when {
            entity is Player -> isServerOwner(entity)
            entity != null -> false
            else -> isConsole(source)
        }
    }

    /**
     * Server ops (vanilla permission level 2), server owners, OR secondary admins with any admin node.
     */
    fun canManage(player: Player?): Boolean {
        if (player == null) return false
        // Ops at level 2 can manage, but has() gives them no nodes. So canManage can be true while
        // every has() call is false.
        if (player.hasPermissions(2)) return true
        if (isServerOwner(player)) return true
        val server = player.server ?: return false
        // Holding any single node is enough.
        return PermissionState.get(server).getNodes(player.uuid).isNotEmpty()
    }
}
