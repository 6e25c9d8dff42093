package com.braronix.cobblemarket.util

/**
 * 按属性过滤的键编解码 / 选取规则。**纯逻辑、无 Minecraft 依赖**。
 *
 * 存储格式：
 * - 空串      = 不限属性
 * - 单属性   = `"fire"`
 * - 双属性   = `"fire|fighting"`，按选取顺序用 `|` 拼接
 *
 * 匹配用的 key = 去掉 `cobblemon.type.` 前缀后的小写属性 id（与 TypeTextColors.typeKeyOf 同口径）。
 */
object TypeFilter {

    const val MAX_PICKS = 2

    /** 编码串 → key 列表。空段落滤掉，并去重。 */
    fun keys(filter: String): List<String> =
        filter.split('|').map(String::trim).filter(String::isNotEmpty).distinct()

    /** key 列表 → 存储串（空表 → 空串）。 */
    fun join(keys: List<String>): String = keys.joinToString("|")

    /**
     * 点选一个属性 [key]（可多选 / AND）：
     *  - 已选 → 取消（可取消到空表）；
     *  - 未选且未达上限 → 加入；
     *  - 已满二选一仍点新属性 → 返回 null（表示忽略，调用方可给反馈）。
     * 特殊：[key] 为空串 = “不限”按钮 → 清空表。
     */
    fun toggle(current: List<String>, key: String): List<String>? = when {
        key.isEmpty() -> emptyList()
        // Removing leaves order of the remaining picks, so the joined storage string keeps
        // selection order.
        key in current -> current - key
        // Rejected only when full; a toggle-off of an existing pick is checked first, so a full
        // list can still shrink.
        current.size >= MAX_PICKS -> null
        else -> current + key
    }

    /**
     * 双属性 AND + 单属性不限定副属性：
     *  - filter 用 1 个属性 → 命中“包含该属性”（主或副）；
     *  - filter 用 2 个属性 → 必须与 {primary,secondary} 属性集**完全相同**（顺序无关）。
     * 单属性筛可匹中双属性宝可梦，双属性筛严格到那一对组合。空 filter → 永远命中。
     */
    fun matches(primary: String, secondary: String, filter: String): Boolean {
        val want = keys(filter)
        if (want.isEmpty()) return true
        val have = setOfNotNull(norm(primary), norm(secondary))
        // Two wanted keys compare as sets: "fire|fire" cannot occur since keys() dedupes, and a
        // mono-type Pokémon never matches a two-key filter.
        return if (want.size == 1) want[0] in have else have == want.toSet()
    }

    /**
     * Blank types become null so setOfNotNull drops them; "cobblemon.type.Fire" normalizes to
     * "fire".
     */
    private fun norm(raw: String): String? =
        raw.takeIf(String::isNotBlank)?.substringAfterLast('.')?.lowercase()
}
