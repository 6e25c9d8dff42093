package com.braronix.cobblemarket.util

import com.cobblemon.mod.common.api.moves.Moves
import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.Tag
import net.minecraft.network.chat.Component

/**
 * 宝可梦技能套的持久化形式与它给 GUI 用的显示层工具。
 * 持久化时按 [SLOTS] 个槽位用逗号拼接,null 一律写成空串("ROAR,,," 这种形态);
 * 读取时空槽保留为空串,不会被填充。槽位顺序与宝可梦原技能套列表顺序一一对应。
 */
object MoveText {
    /** 宝可梦技能槽总数;编码 / 解码都按这个长度封顶。 */
    const val SLOTS = 4

    /** 每行放几个技能(2×2 网格)。 */
    const val PER_ROW = 2

    /** GUI 一行内两个技能之间的分隔空格。 */
    const val ROW_SEPARATOR = "    "

    //region 持久化编解码(真相源)

    /** 按槽位顺序把 [SLOTS] 个技能名拼成持久化字符串 —— 不足的槽位留空。 */
    fun encode(names: List<String?>): String {
        // Always yields exactly SLOTS entries: a list of 2 names gives "A,B,,", and any names past
        // index 3 are dropped.
        return (0 until SLOTS).joinToString(",") { names.getOrNull(it).orEmpty() }
    }

    /** 直接从 [pokemon] 当前的技能套编码出一份持久化字符串。 */
    fun of(pokemon: Pokemon): String {
        val names = pokemon.moveSet.movesWithNulls.map { it?.template?.name }
        return encode(names)
    }

    /** 从宝可梦 NBT 的 `MoveSet` 列表按顺序读出非空技能名并编码;读取失败返回空串。 */
    fun fromNbt(pokemonNbt: CompoundTag?): String {
        if (pokemonNbt == null) return ""
        return runCatching {
            // mapNotNull below drops blank names, so NBT slots are compacted: an empty second slot
            // shifts later moves forward.
            val moveSet = pokemonNbt.getList("MoveSet", Tag.TAG_COMPOUND.toInt())
            encode(
                (0 until moveSet.size).mapNotNull { i ->
                    (moveSet[i] as? CompoundTag)?.getString("MoveName")?.takeIf { it.isNotBlank() }
                }
            )
        }.getOrDefault("")
    }

    /**
     * 优先用 [raw];只有为空时才用 [pokemonNbt] 兜底。
     * 两路都没有就返回空串 —— 调用方按"没有技能套"处理。
     */
    fun resolve(raw: String?, pokemonNbt: CompoundTag?): String {
        // A blank raw string counts as absent, so NBT is consulted even when raw is whitespace
        // only.
        return if (raw.isNullOrBlank()) fromNbt(pokemonNbt) else raw
    }

    /**
     * 把持久化字符串解成长度 [SLOTS] 的槽位名表:不足的槽位补空串,超过的截断。
     * 空槽的解析逻辑只认"trim 后为空"。
     */
    fun slotIds(raw: String?): List<String> {
        // Blank input gives an empty list, not four empty slots, so row builders below must
        // tolerate missing indices.
        if (raw.isNullOrBlank()) return emptyList()
        val parts = raw.split(",")
        // Trim lets " ROAR , ," decode the same as "ROAR,,"; a missing trailing part becomes an
        // empty string.
        return (0 until SLOTS).map { parts.getOrNull(it)?.trim().orEmpty() }
    }

    /** 是否至少有一个非空技能槽。 */
    fun hasAny(raw: String?): Boolean = slotIds(raw).any { it.isNotEmpty() }

    fun name(id: String): Component {
        // Unknown ids fall back to the raw id text, uncoloured, instead of failing.
        val template = Moves.getByName(id) ?: return Component.literal(id)
        // 注册表里有这条招式 —— 给名字上系别色
        return template.displayName.withStyle { it.withColor(TypeTextColors.color(template.elementalType.name)) }
    }
    //endregion

    //region 显示(给 GUI 用)

    /** 把槽位 ID 排进每行 [PER_ROW] 个的网格,每行返回 (左, 右);空槽返回空串 —— 不丢位置。 */
    fun rowsOfIds(raw: String?): List<Pair<String, String>> {
        val ids = slotIds(raw)
        // Row r takes slots 2r and 2r+1; getOrNull covers the empty list returned for blank input.
        return (0 until PER_ROW).map { row -> (ids.getOrNull(row * PER_ROW) ?: "") to (ids.getOrNull(row * PER_ROW + 1) ?: "") }
    }

    /** 把槽位 ID 渲染成 GUI 行 Component 列表(空槽补空 Component);每行左右各自按系别染色。 */
    fun rows(raw: String?): List<Component> {
        val ids = slotIds(raw)
        return (0 until PER_ROW).map { row ->
            val left = ids.getOrNull(row * PER_ROW).orEmpty()
            val right = ids.getOrNull(row * PER_ROW + 1).orEmpty()
            // A single filled side is shown alone without the separator, so no leading or trailing
            // gap appears.
            when {
                left.isEmpty() && right.isEmpty() -> Component.empty()
                left.isEmpty() -> name(right)
                right.isEmpty() -> name(left)
                else -> Component.empty().append(name(left)).append(Component.literal(ROW_SEPARATOR)).append(name(right))
            }
        }
    }
    //endregion
}
