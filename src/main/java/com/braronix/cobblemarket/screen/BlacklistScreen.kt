/*
 * Edits the Pokémon and item blacklists on two tabs. Each tab asks the server for its own list,
 * and each reply is taken only while its tab is showing, so a late reply for the other tab is
 * dropped. A Pokémon rule is added or edited in one dialog whose state lives in the fields below;
 * openRuleDialog fills them from the rule or from defaults, the dialog's buttons change them and
 * rebuild, and confirm sends the whole rule. Item rules come only from the held item and are
 * removed one row at a time.
 */
package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.client.VariantText
import com.braronix.cobblemarket.market.ItemBlacklistEntry
import com.braronix.cobblemarket.market.PokemonBlacklistEntry
import com.braronix.cobblemarket.market.RuleReasonText
import com.braronix.cobblemarket.network.AddHeldItemBlacklistPayload
import com.braronix.cobblemarket.network.AddPokemonBlacklistPayload
import com.braronix.cobblemarket.network.ItemBlacklistDataPayload
import com.braronix.cobblemarket.network.PokemonBlacklistDataPayload
import com.braronix.cobblemarket.network.RemoveItemsBlacklistPayload
import com.braronix.cobblemarket.network.RemovePokemonBlacklistPayload
import com.braronix.cobblemarket.network.RequestItemBlacklistPayload
import com.braronix.cobblemarket.network.RequestPokemonBlacklistPayload
import com.braronix.cobblemarket.platform.sendToServer
import com.braronix.cobblemarket.util.TextUtil
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Renderable
import net.minecraft.network.chat.Component

/**
 * What may not be sold on the market (node admin.blacklist). Pokémon: one rule a row (species, its form,
 * variant, shiny and hyper-training conditions); a rule is added or edited through a dialog and removed from its
 * row. Items: the held item (with its components) is added, a row removed.
 */
class BlacklistScreen : AdminListScreen<Any>(Component.translatable("cobblemarket.op.blacklist")) {
    /** The dialog's rule: the one edited (its other conditions kept), the species typed, form, shiny and HT filters. */
    private var edited: PokemonBlacklistEntry? = null
    /**
     * The species typed in the dialog; an edit starts from the rule's species name.
     */
    private var species = ""
    /**
     * True for a new rule, or when the edited rule's aspects hold "*" or "**".
     */
    private var allForms = true
    /**
     * -1 for any, 0 for not shiny and 1 for shiny only, as the labels in addRuleWidgets show.
     */
    private var shiny = -1
    /**
     * 0 for any, 1 for hyper-trained and 2 for none, as the labels in addRuleWidgets show.
     */
    private var ht = 0

    /**
     * Which list is asked for depends on the tab showing.
     */
    override fun request() = sendToServer(if (items()) RequestItemBlacklistPayload() else RequestPokemonBlacklistPayload())

    /**
     * Ignored on the item tab.
     */
    fun onPokemonBlacklist(p: PokemonBlacklistDataPayload) { if (!items()) received(p.entries) }

    fun onItemBlacklist(p: ItemBlacklistDataPayload) { if (items()) received(p.entries) }

    override fun addControls(x: Int, y: Int) {
        tabs(x, y, Component.translatable("cobblemarket.op.pokemon"), Component.translatable("cobblemarket.op.item"))
        // The item tab adds whatever the player holds; the Pokémon tab opens an empty rule dialog.
        if (items()) button(x + 204, y, 100, Component.translatable("cobblemarket.rule.add_held")) { sendToServer(AddHeldItemBlacklistPayload()) }
        else button(x + 224, y, 80, Component.translatable("cobblemarket.rule.add")) { openRuleDialog(null) }
    }

    /**
     * Tab 1 is the item tab and any other tab is the Pokémon one.
     */
    private fun items() = tab == 1

    /**
     * The element type is Any because one list holds either kind of entry, depending on the tab.
     */
    override fun drawRow(g: GuiGraphics, e: Any, x: Int, y: Int) {
        when (e) {
            is PokemonBlacklistEntry -> {
                g.drawString(font, speciesName(e.speciesId), x, y + 3, 0xFFFFFF)
                // Variant values, when there are any, are cut to 100 px next to the species.
                VariantText.rowValues(e.variantAspects)?.let { g.drawString(font, TextUtil.truncateString(it, 100), x + 100, y + 3, 0xAAAAAA) }
                // A rule with no reason text is described as covering all forms.
                val why = RuleReasonText.blacklistReason(e) ?: Component.translatable("cobblemarket.blacklist.form_all")
                g.drawString(font, TextUtil.truncateStyled(why, 200), x, y + 12, 0x888888)
            }
            is ItemBlacklistEntry -> drawItemRule(g, e.itemId, e.componentsSpec, x, y)
        }
    }

    /**
     * Each action is a label paired with what it does; item removal sends a one-entry list.
     */
    override fun rowActions(e: Any) = when (e) {
        is PokemonBlacklistEntry -> listOf(
            Component.translatable("cobblemarket.price_limit.edit") to { openRuleDialog(e) },
            Component.translatable("cobblemarket.price_limit.remove") to { sendToServer(RemovePokemonBlacklistPayload(e.id)) },
        )
        is ItemBlacklistEntry -> listOf(Component.translatable("cobblemarket.price_limit.remove") to { sendToServer(RemoveItemsBlacklistPayload(listOf(e))) })
        else -> emptyList()
    }

    /**
     * A null rule opens the dialog for a new rule.
     */
    private fun openRuleDialog(rule: PokemonBlacklistEntry?) {
        edited = rule
        species = rule?.speciesId?.let { speciesName(it) } ?: ""
        // A new rule starts as covering all forms.
        allForms = rule?.aspects?.let { "*" in it || "**" in it } ?: true
        shiny = rule?.shinyFilter ?: -1
        ht = rule?.htFilter ?: 0
        // The dialog's title is read from edited each time it is drawn, so it shows add or edit.
        openDialog(Renderable { g, _, _, _ ->
            drawDialogBox(g, 130, Component.translatable(if (edited == null) "cobblemarket.rule.add" else "cobblemarket.price_limit.edit"))
        }) { addRuleWidgets() }
    }

    private fun addRuleWidgets() {
        val x = dialogX() + 20
        // The dialog is 130 px tall and centred, so its top is half that height above the middle.
        val top = height / 2 - 65
        field(x, top + 28, 220, "cobblemarket.admin_market.species", species) { species = it }
        val forms = Component.translatable("cobblemarket.blacklist.form")
            .append(Component.translatable(if (allForms) "cobblemarket.blacklist.form_all" else "cobblemarket.blacklist.form_default"))
        button(x, top + 50, 220, forms) { allForms = !allForms; rebuildWidgets() }
        val shinyText = Component.translatable(when (shiny) { 1 -> "cobblemarket.rule.shiny_only"; 0 -> "cobblemarket.gui.shiny_no"; else -> "cobblemarket.blacklist.variant_any" })
        // Cycles -1, 0, 1 and back to -1.
        button(x, top + 68, 108, Component.translatable("cobblemarket.blacklist.shiny").append(shinyText)) { shiny = if (shiny == 1) -1 else shiny + 1; rebuildWidgets() }
        val htText = Component.translatable(when (ht) { 1 -> "cobblemarket.gui.filter_ht_on"; 2 -> "cobblemarket.rule.ht_none"; else -> "cobblemarket.blacklist.variant_any" })
        // Cycles 0, 1, 2 and back to 0.
        button(x + 112, top + 68, 108, Component.translatable("cobblemarket.blacklist.ht").append(htText)) { ht = (ht + 1) % 3; rebuildWidgets() }
        button(width / 2 - 84, top + 102, 80, Component.translatable("cobblemarket.gui.confirm")) {
            val old = edited
            // An edit keeps the rule's IVs, named forms and variants; the form button sets all forms or the default one.
            val aspects = if (allForms) listOf("*") else old?.aspects?.filter { it != "*" && it != "**" } ?: emptyList()
            // A new rule sends -1 for each IV, no variants and a null id; an edit sends the old id
            // so the rule is replaced. For example, an edited rule with aspects "*" and "alolan"
            // saved as default form sends only "alolan".
            sendToServer(AddPokemonBlacklistPayload(species.trim(), old?.ivHp ?: -1, old?.ivAtk ?: -1, old?.ivDef ?: -1,
                old?.ivSpAtk ?: -1, old?.ivSpDef ?: -1, old?.ivSpd ?: -1, aspects, shiny, ht, old?.variantAspects ?: emptyList(), old?.id))
            // The dialog closes at once; the refreshed list comes back from the server.
            closeDialog()
        }
        button(width / 2 + 4, top + 102, 80, Component.translatable("cobblemarket.gui.cancel")) { closeDialog() }
    }
}
