package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.client.CustomCloseAnimationScreen
import com.braronix.cobblemarket.market.ItemRuleComponents
import com.braronix.cobblemarket.util.FeatureCandidates
import com.braronix.cobblemarket.util.MoveText
import com.braronix.cobblemarket.util.SpeciesText
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.chat.Component
import net.minecraft.client.gui.screens.Screen

/** 积分商店屏。 */
class PointsMarketScreen : Screen(Component.empty()), CustomCloseAnimationScreen {

    private fun toggleFeatureAspect(item: OptionItem) {
        val group = featureGroupsOf(editSpecies).firstOrNull { it.key == item.groupKey } ?: return
        // Each group holds at most one aspect. All of the group's aspects are dropped, then the
        // picked one is added. An empty value leaves the group unset.
        editAspects = editAspects.filterNot { it in group.aspects } +
            if (item.value.isEmpty()) emptyList() else listOf(item.value)
        refreshEditPreview(); refreshEditLabels(); refreshOptionClearButton()
    }

    private fun toggleMultiOption(item: OptionItem) {
        if (optionListKind == "feature") { toggleFeatureAspect(item); return }
        // The alpha mark is never added or removed here.
        if (item.value == "cobblemon:mark_alpha") return  // Alpha 标记不可切换
        editMarks = if (item.value in editMarks) editMarks - item.value else editMarks + item.value
        refreshEditLabels()
    }

    /**
     * Multi-select kinds have no single value and return null. An empty skill slot gives "".
     */
    private fun currentOptionValue(): String? = when (optionListKind) {
        "nature" -> editNature
        "ball" -> editBall
        "ability" -> editAbility
        "tera" -> editTera
        "carry" -> editHeldItem ?: ""
        "form" -> pickedFormAspects().joinToString(",")
        "feature" -> null
        "marks" -> null
        else -> optionListKind?.removePrefix("skill")?.toIntOrNull()?.let { slot ->
            MoveText.slotIds(editMoves).getOrElse(slot) { "" }
        }
    }

    private fun selectOption(value: String) {
        when (optionListKind) {
            "nature" -> editNature = value
            "ball" -> editBall = value
            "ability" -> editAbility = value
            "tera" -> editTera = value
            "form" -> {
                // Only the previously picked form aspects are replaced and other aspects are kept.
                // Example: editAspects [x, y], picked [x], value "a,b" gives [a, b, y].
                editAspects = value.split(",").filter { it.isNotEmpty() } +
                    (editAspects - pickedFormAspects())
                // Ability and moves are normalized after the form changes and before the preview
                // is redrawn, so the preview shows the normalized values.
                normalizeAbility()
                normalizeMoves()
                refreshEditPreview()
            }
            "carry" -> {
                // An empty value means no held item and is stored as null.
                editHeldItem = value.ifEmpty { null }
                editHeldItemName = optionListItems.firstOrNull { it.value == value }?.label ?: ""
                refreshEditPreview()
            }
            "item" -> optionListItems.firstOrNull { it.value == value }?.let { option ->
                option.stack?.let { stack ->
                    minecraft?.level?.registryAccess()?.let { registries ->
                        setEditItem(
                            BuiltInRegistries.ITEM.getKey(stack.item).toString(),
                            option.label,
                            ItemRuleComponents.extractFullSpec(stack, registries)
                        )
                        setItemSearchText(editItemName) // 挑中候选：回填名进输入框
                    }
                }
            }
            else -> {
                optionListKind?.removePrefix("skill")?.toIntOrNull()?.let { slot ->
                    val ids = MoveText.slotIds(editMoves).toMutableList()
                    // Padding lets an empty or short move list take a write at slots 0 to 3. A
                    // higher slot still throws.
                    while (ids.size < 4) ids.add("")   // 补足 4 个槽位
                    ids[slot] = value
                    editMoves = MoveText.encode(ids)
                }
            }
        }
        closeOptionList()
    }

    /** 形态维度的分组标题：无翻译时退回键名 */
    private fun featureGroupLabel(key: String): String {
        val k = "cobblemarket.feature.$key"
        val t = Component.translatable(k).string
        // A missing translation resolves to the key itself.
        return if (t == k) key else t
    }

    /** 值标签 */
    private fun featureValueLabel(aspect: String): String = SpeciesText.featureValueLabel(aspect)

    /** 未钉死的标签：默认值为 random 时显示「随机」，否则显示「默认」 */
    private fun featureUnsetLabel(group: FeatureCandidates): String =
        if (group.default == "random") Component.translatable("cobblemarket.points.store.value.random").string
        else Component.translatable("cobblemarket.points.store.value.default").string


}
