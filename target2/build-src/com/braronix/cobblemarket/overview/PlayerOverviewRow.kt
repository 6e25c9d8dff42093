package com.braronix.cobblemarket.overview

import java.util.UUID

import net.minecraft.nbt.CompoundTag

/**
 * One player's overview row. Every field from headItem onward has a default, so callers may leave
 * them out. modelParts 0x7F sets all seven part bits (1+2+4+8+16+32+64 = 127). As a data class,
 * equals also compares the four CompoundTag fields and the marks list.
 */
data class PlayerOverviewRow(
    val uuid: UUID,
    val name: String,
    /** 是否在线 */
    val online: Boolean,
    // 市场操作
    val pokemonListings: Int,
    val itemListings: Int,
    val activeAuctions: Int,
    val openBuyOrders: Int,
    val pendingPokemon: Int,
    val pendingItems: Int,
    val pendingBalance: Long,
    // 余额
    val balance: Long?,
    val pcoBalance: Long?,
    val fromSnapshot: Boolean,
    // Loan
    val creditLimit: Long,
    val debt: Long,
    val debtInterest: Long,
    val depositPrincipal: Long,
    val depositInterest: Long,
    val netDeposit: Long,
    val overdue: Boolean,
    val badDebt: Boolean,
    // 卡
    val purpleCard: Boolean,
    val blackCard: Boolean,
    // 封禁
    val banned: Boolean,
    val banUntil: Long?,
    val loanBlocked: Boolean,
    // 统计
    val totalVolume: Long,
    val dexSeen: Int?,
    val dexCaught: Int?,
    // 玩点
    val pointsBalance: Long,
    // 外观装备（物品 NBT）
    val headItem: CompoundTag? = null,
    val chestItem: CompoundTag? = null,
    val legsItem: CompoundTag? = null,
    val feetItem: CompoundTag? = null,
    // 经验等级 + 进度
    val experienceLevel: Int = 0,
    val experienceProgress: Float = 0f,
    // 皮肤模型配件位掩码（1 cape / 2 jacket / 4 l.sleeve / 8 r.sleeve / 16 l.pant / 32 r.pant / 64 hat）
    // 默认全开（127）
    val modelParts: Int = 0x7F,
    // 标记列表
    val marks: List<PlayerMarkInfo> = emptyList(),
    // 游戏时间（tick）
    val playTimeTicks: Int? = null,
)
