package com.braronix.cobblemarket.screen

import com.cobblemon.mod.common.pokemon.PokemonSizeCategory
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class GachaTierAdminScreen : Screen(Component.literal("")) {
    private lateinit var draftShiny: String
    private lateinit var draftAlphaPct: String
    private lateinit var tplLevel: String
    private lateinit var tplBall: String
    /**
     * 0 means random; n from 1 to entries.size selects PokemonSizeCategory.entries[n - 1].
     */
    private var tplSize: Int = 0
    private lateinit var tplDmax: String

    // Mini-dialog widgets (column-aligned rows):
    // [shiny] | [shiny % field] | [level field], then [alpha] | [alpha % field] | [ball],
    // then [size] | [dmax field] | [tradeable], then [min IVs].
    // "%" is a fixed hint and "Lv." a fixed prefix; only the value after them is editable.
    private var tplShinyField: EditBox? = null
    private var tplShinyButton: NineSliceButton? = null
    private var tplLevelField: EditBox? = null
    private var tplBallButton: NineSliceButton? = null
    private var tplSizeButton: NineSliceButton? = null
    private var tplDmaxField: EditBox? = null
    private var tplTradeableButton: NineSliceButton? = null
    private var tplMinIvsButton: NineSliceButton? = null
    private var tplAlphaButton: NineSliceButton? = null
    private var tplAlphaField: EditBox? = null
    // Default item count range, editable in this inner pop-up.
    private lateinit var tplItemMin: String
    private lateinit var tplItemMax: String
    private var tplItemMinField: EditBox? = null
    private var tplItemMaxField: EditBox? = null
    private var tplSaveButton: NineSliceButton? = null
    private var tplCancelButton: NineSliceButton? = null
    private var tplCloseButton: NineSliceButton? = null
    /** Buttons belonging to the template dialog. */
    private val dialogButtons = mutableListOf<NineSliceButton>()

    private enum class Picker {
        NONE,
        ASPECT,
        BALL,
    }

    private fun buildTemplateDialog() {
        // Every rebuild starts from an empty widget list, so calling this again never stacks
        // duplicate widgets.
        clearWidgets() // 只保留该 inner modal 自己的 widget
        // Keeps dialogButtons in step with clearWidgets; without it, buttons from an earlier build
        // would linger in the list.
        dialogButtons.clear()
        val (dx, dy, dw, dh) = dialogRect()
        val cw = tplColW(); val rh = 16

        // Row 1 — 闪光: [闪光档位按钮] | [% field](hint "%")；按钮拨档 ↔ 输入自由值。
        val shinyY = tplRowY(0)
        NineSliceButton(tplColX(0), shinyY, cw, rh, Component.literal(""), { cycleTemplateShiny() }).also { dialogButtons.add(it); addRenderableWidget(it); tplShinyButton = it }
        val sh = EditBox(font, tplColX(1), shinyY, cw, rh, Component.literal("")).apply {
            // At most six characters of digits and '.', e.g. "12.5"; signs and letters are refused
            // per keystroke.
            setFilter { s -> s.length <= 6 && s.all { it.isDigit() || it == '.' } }
            setHint(Component.literal("%")); setValue(draftShiny)
            // The button label follows the typed value, so a typed preset and a cycled one show
            // alike.
            setResponder { t -> draftShiny = t; refreshTemplateShinyButton() }
        }
        addWidget(sh); addRenderableWidget(sh); tplShinyField = sh
        // setValue ran before setResponder, so the responder never fired for the initial draft;
        // this refresh syncs the button label once.
        refreshTemplateShinyButton()

        // Row 1 col 3 — 等级 (1..100)，左侧留出 "Lv." 标签宽度。
        val lvW = font.width(Component.translatable("cobblemarket.gui.lv"))
        // Shifted right by the "Lv." label width and narrowed by the same amount, so the field
        // plus its prefix still fill exactly one column of width cw.
        val lv = EditBox(font, tplColX(2) + lvW, shinyY, cw - lvW, rh, Component.literal("")).apply {
            setFilter(intInputIn(1..100)); setHint(Component.translatable("cobblemarket.points.store.field.level_hint")); setValue(tplLevel)
            setResponder { t -> tplLevel = t }
        }
        addWidget(lv); addRenderableWidget(lv); tplLevelField = lv

        // Row 2 — Alpha: [% 档位按钮] | [% field]，与闪光行同构。
        val alphaY = tplRowY(1)
        NineSliceButton(tplColX(0), alphaY, cw, rh, Component.literal(""), { cycleTemplateAlphaPct() }, rightIcon = ALPHA_BADGE_ICON, iconWidth = 37, iconHeight = 16, iconScale = 0.5f)
            .also { dialogButtons.add(it); addRenderableWidget(it); tplAlphaButton = it }
        val alphaF = EditBox(font, tplColX(1), alphaY, cw, rh, Component.literal("")).apply {
            setFilter { s -> s.length <= 6 && s.all { it.isDigit() || it == '.' } }
            setHint(Component.literal("%")); setValue(draftAlphaPct)
            setResponder { t -> draftAlphaPct = t; refreshTemplateAlphaButton() }
        }
        addWidget(alphaF); addRenderableWidget(alphaF); tplAlphaField = alphaF
        // Same as the shiny row: the initial setValue happened before the responder was attached,
        // so refresh explicitly.
        refreshTemplateAlphaButton()
        // 宝可梦球：打开选球 picker。
        NineSliceButton(tplColX(2), alphaY, cw, rh, Component.literal(""), { setPicker(Picker.BALL) }, forceLift = true).also { dialogButtons.add(it); addRenderableWidget(it); tplBallButton = it }
        refreshTemplateBallButton()

        // Row 3 — [体型档位] | [dmax field]  /  [可交易 toggle] col3。
        val sizeY = tplRowY(2)
        NineSliceButton(tplColX(0), sizeY, cw, rh, Component.literal(""), { cycleTemplateSize() }).also { dialogButtons.add(it); addRenderableWidget(it); tplSizeButton = it }
        refreshTemplateSizeButton()

        val dmLabelW = dmaxLabelW()
        // Same layout as the level field: the dmax label sits left of the box inside the column
        // width.
        val dm = EditBox(font, tplColX(1) + dmLabelW, tplRowY(2), cw - dmLabelW, rh, Component.literal("")).apply {
            setFilter(intInputIn(0..10)); setHint(Component.translatable("cobblemarket.points.store.field.dmax_hint"))
            setValue(tplDmax)
            setResponder { t -> tplDmax = t }
        }
        addWidget(dm); addRenderableWidget(dm); tplDmaxField = dm

        // Row 3 col 3 — 可交易 toggle。
        NineSliceButton(tplColX(2), tplRowY(2), cw, rh, Component.literal(""), { toggleTemplateTradeable() }).also { dialogButtons.add(it); addRenderableWidget(it); tplTradeableButton = it }
        refreshTemplateTradeableButton()

        // Row 4 — 最小IV 档位按钮（无 field）。
        NineSliceButton(tplColX(0), tplRowY(3), cw, rh, Component.literal(""), { cycleTemplateMinIvs() }).also { dialogButtons.add(it); addRenderableWidget(it); tplMinIvsButton = it }
        refreshTemplateMinIvsButton()

        // Default item count [min | max], both integers in 1..64, side by side on the item row.
        val ig = tplItemRowGeom(); val itmY = tplItemRowY()
        val itMn = EditBox(font, ig[2], itmY, ig[4], rh, Component.literal("")).apply {
            setFilter(intInputIn(1..64)); setHint(Component.translatable("cobblemarket.gacha.admin.tpl_item_min"))
            setValue(tplItemMin); setResponder { tplItemMin = it }
        }
        addWidget(itMn); addRenderableWidget(itMn); tplItemMinField = itMn
        val itMx = EditBox(font, ig[3], itmY, ig[4], rh, Component.literal("")).apply {
            setFilter(intInputIn(1..64)); setHint(Component.translatable("cobblemarket.gacha.admin.tpl_item_max"))
            setValue(tplItemMax); setResponder { tplItemMax = it }
        }
        addWidget(itMx); addRenderableWidget(itMx); tplItemMaxField = itMx

        // Runs the same action as Cancel.
        NineSliceButton(dx + 8, dy + 6, 20, 16, Component.literal("×"), { backToTierDialog(false) }).also { tplCloseButton = it; dialogButtons.add(it); addRenderableWidget(it) }

        val gap = 8; val bw = 80
        // Centers the Save and Cancel pair: with dw = 300, bx = dx + (300 − 168) / 2 = dx + 66;
        // the row sits 28 px above the dialog's bottom edge.
        val bx = dx + (dw - (bw * 2 + gap)) / 2; val by = dy + dh - 28
        NineSliceButton(bx, by, bw, 18, Component.translatable("cobblemarket.teleport.save"), { saveTemplateDialog() }).also { tplSaveButton = it; dialogButtons.add(it); addRenderableWidget(it) }
        NineSliceButton(bx + bw + gap, by, bw, 18, Component.translatable("cobblemarket.teleport.cancel"), { backToTierDialog(false) }).also { tplCancelButton = it; dialogButtons.add(it); addRenderableWidget(it) }
    }

    /** Cycle the shiny % to the next preset; a value that is not a preset starts from the first one. */
    private fun cycleTemplateShiny() {
        val cur = draftShiny.trim()
        val idx = CHANCE_PRESETS.indexOfFirst { it == cur }
        // indexOfFirst returns -1 for an unknown value, so (−1 + 1) % size picks index 0; the last
        // preset wraps back to index 0 too.
        val next = CHANCE_PRESETS[(idx + 1) % CHANCE_PRESETS.size]
        draftShiny = next
        tplShinyField?.value = next
        refreshTemplateShinyButton()
    }

    /** Alpha % 档位滚轮(复用 CHANCE_PRESETS)，与闪光同构。 */
    private fun cycleTemplateAlphaPct() {
        val cur = draftAlphaPct.trim()
        val idx = CHANCE_PRESETS.indexOfFirst { it == cur }
        // Same wrap rule as shiny: -1 becomes 0, and the last preset returns to the first.
        val next = CHANCE_PRESETS[(idx + 1) % CHANCE_PRESETS.size]
        draftAlphaPct = next; tplAlphaField?.value = next; refreshTemplateAlphaButton()
    }

    private fun refreshTemplateBallButton() {
        val b = tplBallButton ?: return
        // A blank ball means random, so the label shows the random text and any leftover icon is
        // cleared.
        if (tplBall.isBlank()) {
            b.setMessage(Component.translatable("cobblemarket.points.store.field.ball", Component.translatable("cobblemarket.points.store.value.random"))); b.iconStack = null
        } else {
            // The text argument is empty because the item icon stands in for the ball name.
            b.setMessage(Component.translatable("cobblemarket.points.store.field.ball", "")); b.iconStack = itemIconStack(tplBall)
        }
    }

    /** 顺滚体型 ordinal：0 随机 → 各档 → 回到 0。 */
    private fun cycleTemplateSize() { tplSize = (tplSize + 1) % (PokemonSizeCategory.entries.size + 1); refreshTemplateSizeButton() }
    /**
     * tplSize 0 gives getOrNull(-1), which is null, so the label is "random"; 1 maps to
     * entries[0], 2 to entries[1], and so on.
     */
    private fun sizeLabel(): String = PokemonSizeCategory.entries.getOrNull(tplSize - 1)?.name ?: Component.translatable("cobblemarket.points.store.value.random").string

}
