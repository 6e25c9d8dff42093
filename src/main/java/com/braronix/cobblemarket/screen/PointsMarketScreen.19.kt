package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.client.CustomCloseAnimationScreen
import com.braronix.cobblemarket.client.ItemCandidate
import com.braronix.cobblemarket.client.ItemCandidateResolver
import com.braronix.cobblemarket.util.ItemNameText
import net.minecraft.ChatFormatting
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.ItemStack

class PointsMarketScreen : Screen(Component.empty()), CustomCloseAnimationScreen {
    private var editHintMsg: Component? = null
    private var editHintUntil: Long = 0
    /** 对话框是编辑已有仓位（true）还是添加新商品（false）。 */
    private var editEditingSlot = false

    /** 编辑对话框复用为「查阅快照」对话框。 */
    private var snapshotDialog = false

    private var optionListKind: String? = null

    private fun buildCarryItems(query: String): List<OptionItem> {
        val q = query.trim()
        val none = OptionItem("", Component.translatable("cobblemarket.points.store.value.none").string)
        // A blank query offers only the "none" choice and skips the resolver.
        if (q.isEmpty()) return listOf(none)
        val opts = mutableListOf(none)
        // The 200 cap applies before the stack and SNBT filters, so fewer rows can remain after
        // failed builds are dropped.
        for (c in ItemCandidateResolver.resolve(q).take(200)) {
            val stack = carryStackOf(c) ?: continue
            val s = encodeStackSnbt(stack) ?: continue
            // 带上物品预览（图标+名称）
            opts.add(OptionItem(s, c.displayName, stack.copyWithCount(1), candidateLabelText(c, stack)))
        }
        // distinctBy keeps the first entry for each value, so the "none" entry (value "") stays at
        // the top. Candidates that encode to the same SNBT collapse into one row.
        return opts.distinctBy { it.value }
    }

    private fun buildItemCandidates(query: String): List<OptionItem> {
        val q = query.trim()
        // Unlike the carry list, a blank query here yields no options at all, not even a "none"
        // entry.
        if (q.isEmpty()) return emptyList()
        return ItemCandidateResolver.resolve(q).take(200).mapNotNull { c ->
            val stack = carryStackOf(c) ?: return@mapNotNull null
            val s = encodeStackSnbt(stack) ?: return@mapNotNull null
            OptionItem(s, c.displayName, stack.copyWithCount(1), candidateLabelText(c, stack))
        }.distinctBy { it.value }
    }

    /** 候选行标签：与 stack 的稀有度着色名一致时直接用它，否则用 displayName 按稀有度上色。 */
    private fun candidateLabelText(c: ItemCandidate, stack: ItemStack): Component {
        val stackName = ItemNameText.rarityColoredName(stack)
        // Names are compared as plain strings. On a match the stack's own styled name is used as
        // it stands.
        if (stackName != null && stackName.string == c.displayName) return stackName
        return Component.literal(c.displayName).withStyle { it.withColor(ItemNameText.rarityColor(stack)) }
    }

    private fun carryStackOf(c: ItemCandidate): ItemStack? = runCatching {
        if (c.componentsSpec != null) {
            // runCatching is inline, so this return leaves carryStackOf with null when no world is
            // loaded. Any exception thrown in the block also becomes null.
            val access = minecraft?.level?.registryAccess() ?: return null
            // 用 id/count/components 组装标签后解析
            val tag = CompoundTag().apply {
                putString("id", c.itemId)
                // Candidates are always built as a single item; the count is not taken from the
                // candidate.
                putInt("count", 1)
                put("components", c.componentsSpec)
            }
            ItemStack.parseOptional(access, tag)
        } else {
            val location = ResourceLocation.tryParse(c.itemId)
            val item = location?.let { BuiltInRegistries.ITEM.getOptional(it).orElse(null) }
            item?.let { ItemStack(it) }
        }
    }.getOrNull()

    private fun itemStackOf(itemId: String): ItemStack? = runCatching {
        val location = ResourceLocation.tryParse(itemId)
        val item = location?.let { BuiltInRegistries.ITEM.getOptional(it).orElse(null) }
        item?.let { ItemStack(it) }
    }.getOrNull()

    /** 把物品栈编码成完整标签 SNBT（保留 components），需要当前世界的 RegistryAccess。 */
    private fun encodeStackSnbt(stack: ItemStack): String? = runCatching {
        // Encoding needs the current world's RegistryAccess; without a level this returns null and
        // the candidate is skipped.
        val access = minecraft?.level?.registryAccess() ?: return null
        stack.save(access).toString()
    }.getOrNull()

    /** 编辑对话框：遮罩、九宫格背景、标题、提示与表单标签。 */
    internal fun renderEditDialogBackground(context: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        val x = editDialogX()
        val y = editDialogY()
        // The dim mask and frame are drawn before the alpha check, so they still show while the
        // content is fully faded.
        drawScreenDimMask(context, width, height)

        val animRect = dialogAnimRect()
        drawNineSlice(context, DIALOG_BACKGROUND_TEXTURE, animRect[0], animRect[1], animRect[2], animRect[3], 0, 40)
        val contentAlpha = dialogAnimContentAlpha()
        // This return happens before setColor, so no colour needs restoring here.
        if (contentAlpha <= 0f) return
        context.setColor(contentAlpha, contentAlpha, contentAlpha, contentAlpha)
        try {

        val listKind = optionListKind
        // 标题：查阅快照 / 选项列表 / 添加编辑
        context.drawCenteredString(
            font,
            (if (snapshotDialog) Component.translatable("cobblemarket.points.store.snapshot_button")
            else if (listKind != null) Component.translatable("cobblemarket.points.store.pick", Component.translatable(optionListShortKey(listKind)).string)
            else {
                val pokemon = isPokemonSlot()
                Component.translatable(
                    when {
                        editEditingSlot && pokemon -> "cobblemarket.points.store.edit_title"
                        editEditingSlot -> "cobblemarket.points.store.edit_item_title"
                        pokemon -> "cobblemarket.points.store.add_title"
                        else -> "cobblemarket.points.store.add_item_title"
                    },
                )
            }).copy().withStyle(ChatFormatting.GOLD),
            x + editDialogW() / 2,
            y + 10,
            0xFFFFFF,
        )

        // 提示信息：红字，落在对话框下沿外
        editHintMsg?.let { msg ->
            if (System.currentTimeMillis() < editHintUntil) {
                // coerceAtMost keeps the hint at least 12 px above the bottom edge when the dialog
                // sits low on the screen.
                val hy = (editDialogY() + editDialogHeight() + 4).coerceAtMost(height - 12)
                context.drawCenteredString(font, msg, editDialogX() + editDialogW() / 2, hy, 0xFF6666)
            }
        }

        // The finally block still resets the colour on this return. The button tooltip is skipped
        // in snapshot mode.
        if (snapshotDialog) { renderSnapshotDialog(context, mouseX, mouseY); return }

        // 二级选项列表：只画列表与预览槽，不画表单标签
        if (listKind != null) {
            renderMoveFilterRow(context, mouseX, mouseY)
            renderOptionRows(context, mouseX, mouseY)
            renderOptionListDecor(context, x, y)
            if (isPokemonSlot()) renderEditPreviewSlot(context, x, y, delta) else renderEditItemPreviewSlot(context)
            // Option-list mode returns early as well, so the field labels and the tooltip are not
            // drawn.
            return
        }

        if (isPokemonSlot()) renderEditPreviewSlot(context, x, y, delta) else renderEditItemPreviewSlot(context)

        // 宝可梦字段标签：仅在该字段有内缩且所在行可见时绘制
        if (isPokemonSlot()) {
            for ((k, lab) in listOf(
                "level" to "cobblemarket.gui.lv",
                "friendship" to "cobblemarket.points.store.field.friendship_label",
                "dmax" to "cobblemarket.points.store.field.dmax_label",
                "ot" to "cobblemarket.points.store.field.ot_label",
            )) {
                if (editFieldInsetX(k) > 0) {
                    val r = editRowOf(k)
                    if (editRowVisible(r)) context.drawString(font, Component.translatable(lab), editColX(editColOf(k)), editRowY(r) + 4, 0xFFFFFF)
                }
            }
        }

        // 价格 / 库存 / 冷却 标签（认领商店只有配额）
        val labelY = editPriceRowY() + 4
        if (!isClaimShop()) {
            context.drawString(font, Component.translatable("cobblemarket.points.store.field.price"), editPriceGroupX(), labelY, 0xFFFFFF)
            // Columns are spaced one column width plus a 9 px gap apart. With colW 60, stock sits
            // at +69 and cooldown at +138.
            context.drawString(font, Component.translatable("cobblemarket.points.store.field.stock"), editPriceGroupX() + editPriceColW() + 9, labelY, 0xFFFFFF)
            // 冷却标签：仅在 slotCooldownShown() 时显示
            if (slotCooldownShown()) {
                context.drawString(font, slotCooldownLabel(), editPriceGroupX() + (editPriceColW() + 9) * 2, labelY, 0xFFFFFF)
            }
        } else {
            context.drawString(font, Component.translatable("cobblemarket.points.store.field.claim_quota"), editPriceGroupX(), labelY, 0xFFFFFF)
        }
        } finally {
            // The colour is restored so the tooltip and later draws render at full opacity.
            context.setColor(1f, 1f, 1f, 1f)
        }

        renderEditButtonTooltip(context, mouseX, mouseY)
    }
}
