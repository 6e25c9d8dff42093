package com.braronix.cobblemarket.util

import net.minecraft.network.chat.Component

/** 能力值名称,读取翻译文本并去掉 ". ";每次调用实时读取,跟随 locale,无缓存 */
object StatNames {
    val HP: String get() = of("cobblemon.stat.hp.name")
    val ATK: String get() = of("cobblemon.stat.attack.name")
    val DEF: String get() = of("cobblemon.stat.defence.name")
    val SP_ATK: String get() = of("cobblemon.stat.special_attack.name")
    val SP_DEF: String get() = of("cobblemon.stat.special_defence.name")
    val SPEED: String get() = of("cobblemon.stat.speed.name")
    /**
     * Each read goes through the current translation with no cache, so the text follows a locale
     * change. Removing ". " turns forms like "Sp. Atk" into "SpAtk".
     */
    fun of(key: String): String = Component.translatable(key).string.replace(". ", "")
}
