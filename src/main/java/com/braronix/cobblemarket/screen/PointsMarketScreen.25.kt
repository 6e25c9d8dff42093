package com.braronix.cobblemarket.screen

import com.cobblemon.mod.common.client.render.models.blockbench.FloatingState
import com.cobblemon.mod.common.pokemon.RenderablePokemon
import com.braronix.cobblemarket.client.CustomCloseAnimationScreen
import com.braronix.cobblemarket.currency.ShopEntry
import com.braronix.cobblemarket.util.SpeciesText
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.ItemStack

class PointsMarketScreen : Screen(Component.empty()), CustomCloseAnimationScreen {

    private companion object {
        val BACKGROUND =
            ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/background/points_market_background.png")
        /**
         * STAT_LABELS, STAT_ABBR and STAT_ROW_COLORS are matched by index in the same H A B C D S
         * order, so reorder all three together.
         */
        val STAT_LABELS = listOf("HP", "攻击", "防御", "特攻", "特防", "速度")
        val STAT_ABBR = listOf("H", "A", "B", "C", "D", "S")
        // 各属性档位色（进度条）：H红 A橙 B黄 C蓝 D绿 S紫
        val STAT_ROW_COLORS = listOf(0xFFFF6B6B.toInt(), 0xFFFFA94D.toInt(), 0xFFFFD93D.toInt(), 0xFF6BB0FF.toInt(), 0xFF69DB7C.toInt(), 0xFFD86BFF.toInt())
        val GENDER_ICON_MALE = ResourceLocation.fromNamespaceAndPath("cobblemon", "textures/gui/summary/summary_gender_male.png")
        val GENDER_ICON_FEMALE = ResourceLocation.fromNamespaceAndPath("cobblemon", "textures/gui/summary/summary_gender_female.png")
        val ALPHA_BADGE_ICON = ResourceLocation.fromNamespaceAndPath("cobblemon", "textures/gui/summary/summary_alpha_icon.png")
        val FREE_PICK_LOCK_ICON = ResourceLocation.fromNamespaceAndPath("cobblemon", "textures/gui/widgets/double_button_left_background.png")
        val FREE_PICK_UNLOCK_ICON = ResourceLocation.fromNamespaceAndPath("cobblemon", "textures/gui/widgets/double_button_right_background.png")
        val ILLEGAL_BADGE_ICON: ResourceLocation = ResourceLocation.fromNamespaceAndPath("cobblemon", "textures/gui/summary/summary_egg_cycles.png")

        val GENDER_VALUES = listOf("male", "female", "genderless")
        val SHINY_PRESETS = listOf("none", "shiny", "rusty", "sapphire")

        private fun renderEditButtonTooltipLabel(screen: PointsMarketScreen, it: String): CharSequence = screen.featureValueLabel(it)

        private fun featureButtonLabel(screen: PointsMarketScreen, it: String): CharSequence = screen.featureValueLabel(it)

        private fun formLabelAspect(it: String): CharSequence = SpeciesText.aspectLabel(it)

        private fun claimSpecFeatureLabel(screen: PointsMarketScreen, aspect: String): CharSequence = screen.featureValueLabel(aspect)

        private fun claimSpecAspectLabel(aspect: String): CharSequence = SpeciesText.aspectLabel(aspect)

        // Total EVs across all stats may not exceed 508
        private fun isWithinEvBudget(screen: PointsMarketScreen, index: Int, v: Int): Boolean = screen.evSumExcept(index) + v <= 508

        /**
         * Used where a field needs no check beyond its range.
         */
        @Suppress("UNUSED_PARAMETER")
        private fun intInputInAlwaysOk(it: Int): Boolean = true

        /**
         * Accepts partial text while typing. Empty passes so the field can be cleared. Otherwise
         * it takes at most three plain digits with no sign and no leading zero, in range, then
         * extraOk. For example, "0" and "252" pass but "007" and "-1" fail.
         */
        private fun intInputInAccepts(range: IntRange, extraOk: (Int) -> Boolean, s: String): Boolean {
            if (s.isEmpty()) return true
            if (s.length > 3) return false
            if (!s.all { it.isDigit() }) return false
            if (s.length > 1 && s[0] == '0') return false
            // After the checks above, the text always parses, and extraOk only sees values already
            // in range.
            if ((s.toIntOrNull() ?: -1) !in range) return false
            return extraOk(s.toIntOrNull() ?: 0)
        }
    }

    private data class BgRect(val x: Int, val y: Int, val w: Int, val h: Int)

    internal class OptionItem(
        val value: String,
        val label: String,
        val stack: ItemStack? = null,
        val labelText: Component = Component.literal(label),
        val iconTexture: ResourceLocation? = null,
        val groupKey: String? = null,
        val isHeader: Boolean = false,
        val sources: Set<String> = emptySet()
    )

    private class CellIcon(
        val entry: ShopEntry,
        val renderable: RenderablePokemon? = null,
        val state: FloatingState? = null,
        val stack: ItemStack? = null,
    )

    private class GridLayout(
        val startX: Int,
        val startY: Int,
        val cols: Int,
        val rows: Int,
        val cell: Int,
        val gap: Int,
    ) {
        /**
         * Cells fill row by row. With cols 4, cell 20 and gap 2, index 5 sits in column 1 and row
         * 1, at startX + 22 and startY + 22.
         */
        fun cellX(index: Int): Int = startX + (index % cols) * (cell + gap)
        fun cellY(index: Int): Int = startY + (index / cols) * (cell + gap)
    }

    private sealed interface FieldValueIcon {
        data class Gender(val male: Boolean) : FieldValueIcon
        data class Size(val badge: String) : FieldValueIcon
    }

    private data class IconRect(val x: Int, val y: Int, val size: Int)
}
