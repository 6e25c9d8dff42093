package com.braronix.cobblemarket.client.api

import com.braronix.cobblemarket.CobbleMarket
import java.util.concurrent.CopyOnWriteArrayList
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

/**
 * 市场入口面板"上方贴图按钮"扩展 API。
 *
 * 界面只有**一个**可被第三方接管的按钮槽：注册多个按钮时按 [register] 调用顺序取**第一个**，
 * 其余忽略（用 warn 日志提示，见 [warnIfOverflow]）。
 *
 * 使用 [CopyOnWriteArrayList] 保证注册与读取之间的线程安全。
 */
object EntryButtonApi {

    /**
     * @param id 唯一标识（同 id 重复注册会被忽略）。
     * @param icon 图标纹理路径。
     * @param iconTexW 纹理总宽度
     * @param iconTexH 纹理总高度
     * @param iconScale 图标渲染缩放因子
     * @param tooltip 悬浮提示
     * @param onClick 点击回调
     */
    data class EntryButton(
        val id: String,
        val icon: ResourceLocation,
        val iconTexW: Int,
        val iconTexH: Int,
        val iconScale: Float,
        val tooltip: Component,
        val onClick: () -> Unit,
    )

    /**
     * Registration order is kept, so the first element is the one that takes the only slot.
     */
    private val buttons = CopyOnWriteArrayList<EntryButton>()

    /** 注册一个入口按钮。若同 id 已注册则忽略。 */
    fun register(button: EntryButton) {
        /**
         * A repeated id is dropped silently, keeps the earlier button and does not count toward
         * the overflow warning.
         */
        if (buttons.any { it.id == button.id }) return
        buttons.add(button)
    }

    /** 当前已注册的按钮快照。 */
    fun registered(): List<EntryButton> = buttons.toList()

    /**
     * 提示发布者：槽位只有 1 个，如注册了多个只使用第一个。
     */
    internal fun warnIfOverflow() {
        // Only logs; nothing is removed, so registered() still returns every button.
        if (buttons.size > 1) {
            // With three buttons this names the first id and reports 2 ignored.
            CobbleMarket.LOGGER.warn(
                "EntryButtonApi: {} external entry buttons registered but only one slot is available; " +
                    "using '{}', ignoring {}",
                buttons.size,
                buttons.first().id,
                buttons.size - 1,
            )
        }
    }
}
