/*
 * Plays a cry animation on a clicked Pokémon icon. playIconAt and playRowAt look up an entry that
 * IconRegistry recorded this frame, then pass its PosableState and RenderablePokemon to play. play
 * returns early outside FLOAT mode, for a sleeping Pokémon, or within a 200 ms throttle window.
 * Otherwise it clears the active animations and picks a random name from the resolver's pool,
 * falling back to the plain "cry" animation.
 */
package com.braronix.cobblemarket.client.icon

import com.cobblemon.mod.common.client.render.models.blockbench.PosableState
import com.cobblemon.mod.common.pokemon.RenderablePokemon
import com.braronix.cobblemarket.client.ClientConfig
import com.braronix.cobblemarket.client.IconAnimMode

import kotlin.random.Random

/**
 * 图标点击播 cry：仅在 [ClientConfig.iconAnimMode] = [IconAnimMode.FLOAT] 时生效，休眠宝可梦不播。
 */
object IconCryClick {

    /** 节流（毫秒）：距上次 play 小于此值的播放请求被忽略，避免连点导致动作重复叠加。 */
    private const val THROTTLE_MS = 200L

    /** 点击后自动播 cry 的延迟（毫秒）。 */
    const val AUTO_CRY_DELAY_MS = 400L

    /**
     * This value is shared by all icons, so a click on one icon also throttles clicks on any
     * other.
     */
    private var lastPlayedAt: Long = 0L

    /**
     * 播放 cry 动画。非 FLOAT 模式、休眠或处于节流期内时直接跳过。
     */
    fun play(state: PosableState, renderable: RenderablePokemon) {
        if (ClientConfig.iconAnimMode != IconAnimMode.FLOAT) return
        if (IconAnimationResolver.isSleeping(renderable)) return
        val now = System.currentTimeMillis()
        // Example: if the last play was at 1000 ms, a click at 1150 ms (150 < 200) is ignored,
        // while a click at 1200 ms plays.
        if (now - lastPlayedAt < THROTTLE_MS) return
        lastPlayedAt = now
        // 清掉当前活动动画，避免与 cry 同时驱动同一骨骼。
        state.activeAnimations.clear()
        // 从池中等概率随机抽一个。
        val pool = IconAnimationResolver.cryAnimationNames(renderable)
        // The pool must not be empty, because random throws on an empty collection.
        val name = pool.random(Random.Default)
        // battle_cry / battle_intro 播放失败时回退到普通 cry。
        if (name == "battle_cry") {
            if (IconAnimationResolver.playBattleCry(state, renderable)) return
        } else if (name == "battle_intro") {
            if (IconAnimationResolver.playBattleIntro(state, renderable)) return
        }
        state.addFirstAnimation(setOf("cry"))
    }

    /** 取指定屏幕坐标下的图标条目（命中才返回）；纯查询，不执行动画。 */
    fun hitAt(mouseX: Double, mouseY: Double): IconRegistry.Entry? =
        IconRegistry.entryAt(mouseX, mouseY)

    /** 点击命中图标时播 cry。返回 true 表示命中。 */
    fun playIconAt(mouseX: Double, mouseY: Double): Boolean {
        val entry = hitAt(mouseX, mouseY) ?: return false
        play(entry.state, entry.renderable)
        return true
    }

    /** 宽容点击：条目行横带内任意位置即触发 cry，无需精准命中图标本体。 */
    fun playRowAt(mouseX: Double, mouseY: Double, rowLeft: Int, rowRight: Int): Boolean {
        val entry = IconRegistry.entryInRow(mouseX, mouseY, rowLeft, rowRight) ?: return false
        play(entry.state, entry.renderable)
        return true
    }
}
