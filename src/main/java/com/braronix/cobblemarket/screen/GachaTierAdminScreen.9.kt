package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.currency.GachaTierKind
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

class GachaTierAdminScreen : Screen(Component.literal("Gacha Tier Admin")) {
    private var editTierId: String? = null
    private var draftName: String = ""
    private var draftWeight: String = ""
    // 是否在这一档位被抽中时面向全服广播。
    private var draftAnnounce: Boolean = false
    // 档位颜色按钮（dialog 内）：点击打开颜色选择子面板。
    private var tierColorButton: NineSliceButton? = null
    // 源 tab：决定左侧源行与右侧选择池的类型（物种 / 物品）。
    private var editorTab: GachaTierKind = GachaTierKind.POKEMON
    private var labelExpanded = false
    private val sourceScrollBar = ScrollBar()
    private var nameField: EditBox? = null
    private var weightField: EditBox? = null
    private val dialogButtons = mutableListOf<NineSliceButton>()

    private val pickerRows = mutableListOf<PickerRow>()
    private var pickerSelField: EditBox? = null
    private var pickerSelectAllButton: NineSliceButton? = null
    private var lastSelectAllCapped = false
    /** 选池搜索词。物种 Tab 搜物种、物品 Tab 搜物品。 */
    private var pickerSelQuery = ""
    private var pickerSelScroll = 0
    private var lastSpeciesQuery: String? = null
    private var lastItemQuery: String? = null
    private val pickerSelRows = mutableListOf<Pair<String, IntArray?>>()

    private enum class Picker { NONE, ASPECT, BALL }

    private fun buildTierDialog() {
        // The whole dialog is rebuilt on every tab switch, so widgets and row lists are cleared
        // first; otherwise each rebuild would stack duplicate buttons.
        clearWidgets()
        dialogButtons.clear()
        pickerRows.clear()
        pickerSelRows.clear()

        // 左列=名称/权重/tab/源；右列=选池搜索框（物品 Tab 左缘留出手持按钮位）+ 全选按钮；底部为操作按钮。
        val (cx, cy) = tierContentRect()
        val leftX = cx
        val top = cy
        val leftW = tierLeftW()
        val rightX = tierRightX()
        val rightW = tierRightW()
        val bg = bgRect()

        // ===== 左列：名称 + 权重 + 广播开关 =====
        val nameW = (leftW - 20 - 40).coerceAtMost(160)
        val nm = EditBox(font, leftX + 20 + 36, top, nameW, 16, Component.literal("")).apply {
            setMaxLength(16); value = draftName; setResponder { draftName = it }
            setHint(Component.translatable("cobblemarket.gacha.admin.name_hint"))
        }
        addWidget(nm); addRenderableWidget(nm); nameField = nm
        val wt = EditBox(font, leftX + 20 + 36, top + 26, 60, 16, Component.literal("")).apply {
            // The responder keeps only digits, so input "1a2" is stored as "12".
            setMaxLength(6); value = draftWeight; setResponder { draftWeight = it.filter(Char::isDigit) }
        }
        addWidget(wt); addRenderableWidget(wt); weightField = wt

        // Declared before construction because the click lambda refers to the button itself to
        // flip its selected look after toggling draftAnnounce.
        lateinit var announceBtn: NineSliceButton
        announceBtn = NineSliceButton(
            leftX + 20 + 36 + 60 + 8, top + 24, 20, 20,
            Component.literal(""),
            { draftAnnounce = !draftAnnounce; announceBtn.setSelectedVisual(draftAnnounce) },
            iconTex = BROADCAST_ICON,
            iconTexW = 48,
            iconTexH = 48,
            iconScale = 0.33333334f,
            tooltip = Component.translatable("cobblemarket.gacha.admin.announce_tip"),
        )
        announceBtn.setSelectedVisual(draftAnnounce)
        dialogButtons += announceBtn; addRenderableWidget(announceBtn)

        // 档位颜色按钮（紧挨广播按钮右侧）：点击打开颜色选择子面板。
        val colorBtn = NineSliceButton(
            leftX + 20 + 36 + 60 + 8 + 24, top + 24, 20, 20,
            Component.literal(""),
            { openTierColorPicker() },
            tooltip = Component.translatable("cobblemarket.gacha.admin.tier_color_tip"),
        )
        tierColorButton = colorBtn
        dialogButtons += colorBtn; addRenderableWidget(colorBtn)

        // ===== 源 tab 条（左列，名称行下）：物种源 / 物品源 =====
        val tabY = top + 52
        // With leftW = 200 each tab is (200 - 78) / 2 = 61 px wide; tabs start 70 px in, 4 px
        // apart.
        val tabW = (leftW - 70 - 8) / 2
        val tabDefs = listOf(
            GachaTierKind.POKEMON to "cobblemarket.shop_admin.type.pokemon",
            GachaTierKind.ITEM to "cobblemarket.shop_admin.type.item",
        )
        tabDefs.forEachIndexed { idx, (kind, key) ->
            val b = NineSliceButton(leftX + 70 + idx * (tabW + 4), tabY, tabW, 16,
                Component.translatable(key),
                {
                    // The query, scroll and remembered queries reset only on a real tab change;
                    // clicking the active tab just rebuilds with the current search intact.
                    if (editorTab != kind) {
                        // 切换源 tab 时清空搜索词、滚动位置与两个 tab 的历史搜索词。
                        editorTab = kind
                        pickerSelQuery = ""; pickerSelScroll = 0
                        lastSpeciesQuery = null; lastItemQuery = null
                    }
                    rebuildTierDialogKeepDraft()
                },
            ).apply { setSelectedVisual(editorTab == kind) }
            dialogButtons += b; addRenderableWidget(b)
        }

        // ===== 左列：源按钮行（仅物种源）：新增单个 + 按称谓新增 左右并排。
        if (editorTab != GachaTierKind.ITEM) {
            val srcRowY = tabY + 16 + 6
            val half = (leftW - 8) / 2
            val allBtn = NineSliceButton(leftX, srcRowY, half, 16, Component.translatable("cobblemarket.gacha.admin.add_manual"), { ensureAllSpeciesSource() })
            dialogButtons += allBtn; addRenderableWidget(allBtn)
            val labelBtn = NineSliceButton(leftX + half + 8, srcRowY, half, 16, Component.translatable("cobblemarket.gacha.admin.add_by_label"), { toggleLabelExpanded() })
            labelBtn.setSelectedVisual(labelExpanded)
            dialogButtons += labelBtn; addRenderableWidget(labelBtn)
        }

        // ===== 右列选池 =====
        // 物品 Tab 在搜索框左侧放手持物品按钮；搜索框右侧为全选按钮。
        val speciesMode = editorTab != GachaTierKind.ITEM
        val selectAllLabel = Component.translatable("cobblemarket.gacha.admin.select_all")
        val selPad = 12
        // The select-all width follows the translated label plus 12 px padding, at least 48 px.
        val selectAllW = (font.width(selectAllLabel) + selPad).coerceAtLeast(48)
        // Only the item tab reserves 20 px on the left: a 16 px held-item button plus a 4 px gap.
        val heldW = if (speciesMode) 0 else 20
        val searchX = rightX + heldW
        // The search box never shrinks below 60 px, even if it then overlaps the select-all
        // button.
        val searchW = (rightW - heldW - selectAllW - 4).coerceAtLeast(60)

        if (!speciesMode) {
            val held = NineSliceButton(
                rightX, top, 16, 16,
                Component.literal(""),
                { pickHeldItemForPool() },
                iconTex = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/cursor/hand.png"),
                iconTexW = 48,
                iconTexH = 48,
                iconScale = 0.25f,
                tooltip = Component.translatable("cobblemarket.points.store.pick_held"),
            )
            dialogButtons += held; addRenderableWidget(held)
        }

        val search = EditBox(font, searchX, top, searchW, 16, Component.literal("")).apply {
            setMaxLength(64); value = pickerSelQuery
            // Editing the query jumps back to the top of the list and clears the capped-select-all
            // state, since the visible rows change.
            setResponder { pickerSelQuery = it; pickerSelScroll = 0; lastSelectAllCapped = false }
            setHint(Component.translatable(if (speciesMode) "cobblemarket.gacha.admin.pick_search_hint" else "cobblemarket.gacha.admin.item_search_hint"))
        }
        addWidget(search); addRenderableWidget(search); pickerSelField = search

        val selectAllBtn = NineSliceButton(searchX + searchW + 4, top, selectAllW, 16, selectAllLabel, { toggleVisibleSelection() })
        pickerSelectAllButton = selectAllBtn
        dialogButtons += selectAllBtn; addRenderableWidget(selectAllBtn)

        val btnW = 76; val btnGap = 6
        val showDelete = editTierId != null
        // Template, save and cancel always show, plus delete when editing. With four buttons the
        // row is 76*4 + 6*3 = 322 px, centred as bg.x + (bg.w - 322) / 2.
        val count = 2 + (if (showDelete) 1 else 0) + 1
        var px = bg.x + (bg.w - (btnW * count + btnGap * (count - 1))) / 2
        val footY = bg.y + bg.h - texPx(75) - 20
        // 底部居中：模板 + 删除（编辑态）+ 保存 + 取消
        run {
            val btn = NineSliceButton(px, footY, btnW, 20, Component.translatable("cobblemarket.gacha.admin.template"), { openTemplateDialog() })
            dialogButtons += btn; addRenderableWidget(btn)
            px += btnW + btnGap
        }
        if (showDelete) {
            val d = NineSliceButton(px, footY, btnW, 20, Component.translatable("cobblemarket.teleport.delete"), { deleteTier() })
            dialogButtons += d; addRenderableWidget(d)
            px += btnW + btnGap
        }
        val ok = NineSliceButton(px, footY, btnW, 20, Component.translatable("cobblemarket.teleport.save"), { saveTier() })
        dialogButtons += ok; addRenderableWidget(ok)
        px += btnW + btnGap
        val cancel = NineSliceButton(px, footY, btnW, 20, Component.translatable("cobblemarket.teleport.cancel"), { closeDialog() })
        dialogButtons += cancel; addRenderableWidget(cancel)
    }

    private fun syncTierFields() {
        // Before the first build the fields are null, so the current draft is kept.
        draftName = nameField?.value ?: draftName
        draftWeight = weightField?.value ?: draftWeight
    }

    private fun rebuildTierDialogKeepDraft() {
        // Draft text must be copied out of the old boxes before buildTierDialog discards them,
        // because the new boxes are seeded from draftName and draftWeight.
        syncTierFields()
        lastSelectAllCapped = false
        setPicker(Picker.NONE)
        ScrollBar.shared.cancel(); sourceScrollBar.cancel()
        buildTierDialog()
    }

    companion object {
        private val BROADCAST_ICON = ResourceLocation.fromNamespaceAndPath("ironsspells", "textures/gui/settings/broadcast-settings-logo.png")
    }
}
