package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.util.TextUtil
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.util.FormattedCharSequence

/**
 * Dialog with an intro paragraph, four bulleted items and an outro paragraph,
 * closed with a back button that returns to [backScreen].
 */
class GatedFormScreen(val backScreen: PointsMarketScreen? = null) : Screen(Component.translatable("cobblemarket.gated_form.title")) {

    private lateinit var geo: DialogGeometry
    private var scroll = 0

    // Laid out in init() at the dialog's inner width, so the content height is known
    // before the final dialog geometry is computed.
    private var blocks: List<Block> = emptyList()

    override fun init() {
        super.init()
        // The zero content height is only used to learn the inner width, which doesn't depend on
        // height; that width then wraps the text before the real geometry is measured.
        val innerW = DialogGeometry.of(width, height, TEXT_W, 0).w - 24
        blocks = buildBlocks(innerW)

        // The second layout uses the measured height, so the dialog and its max scroll fit the
        // wrapped text.
        geo = DialogGeometry.of(width, height, TEXT_W, contentHeight())
        // The layout may change on resize, so an old offset could point past the new content.
        scroll = 0

        addRenderableWidget(NineSliceButton(
            geo.x + geo.w / 2 - BACK_W / 2, geo.buttonY, BACK_W, 20, Component.literal(""), { goBack() },
            iconLeft = ResourceLocation.fromNamespaceAndPath("cobblemarket", "textures/gui/button/back.png"),
            iconTexW = 48, iconTexH = 48, iconScale = 0.25f,
            tooltip = Component.translatable("cobblemarket.gui.back"),
        ))
    }

    /** Content height: top inset, one row per block, tail margin. */
    private fun contentHeight(): Int = PAD_TOP + blocks.size * LINE_H + PAD_BOTTOM

    private fun buildBlocks(textW: Int): List<Block> {
        val out = mutableListOf<Block>()
        val bulletW = font.width(BULLET)
        fun addParagraph(key: String, bullet: Boolean = false) {
            // Bulleted lines wrap narrower by the bullet's width, because render shifts them right
            // by that much.
            val w = if (bullet) textW - bulletW else textW
            TextUtil.wrapText(Component.translatable(key).string, w).forEachIndexed { i, line -> out += Block(line, bullet, bullet && i == 0) }
        }
        addParagraph("cobblemarket.gated_form.intro")
        // A null line is an empty spacer row that still takes LINE_H.
        out += Block(null, false)
        for (i in 1..4) addParagraph("cobblemarket.gated_form.item.$i", bullet = true)
        out += Block(null, false)
        addParagraph("cobblemarket.gated_form.outro")
        return out
    }

    override fun renderBackground(g: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        drawScreenDimMask(g, width, height)
        drawDialogFrame(g, geo, title, font)
    }

    override fun render(g: GuiGraphics, mouseX: Int, mouseY: Int, delta: Float) {
        super.render(g, mouseX, mouseY, delta)
        geo.beginContent(g)
        var cy = geo.contentTop + PAD_TOP - scroll
        for (b in blocks) {
            val line = b.line
            if (line != null) {
                // Continuation lines of a bullet item keep the indent, but only the item's first
                // line draws the bullet.
                val x = geo.x + 12 + if (b.bullet) font.width(BULLET) else 0
                if (b.bulletStart) g.drawString(font, BULLET, geo.x + 12, cy, 0xFFFFFF)
                g.drawString(font, line, x, cy, 0xFFFFFF)
            }
            cy += LINE_H
        }
        geo.endContent(g)
    }

    override fun mouseScrolled(mouseX: Double, mouseY: Double, horizontalAmount: Double, verticalAmount: Double): Boolean {
        val max = geo.maxScroll()
        // With nothing to scroll, the event is passed on instead of being consumed.
        if (max <= 0) return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount)
        // Positive wheel amounts (scrolling up) move back toward earlier content.
        scroll = (scroll - (verticalAmount.toInt() * LINE_H)).coerceIn(0, max)
        return true
    }

    private fun goBack() {
        // Without a back screen, closing falls back to no screen at all.
        if (backScreen != null) minecraft?.setScreen(backScreen) else minecraft?.setScreen(null)
    }

    override fun onClose() = goBack()

    override fun isPauseScreen(): Boolean = false

    private data class Block(val line: FormattedCharSequence?, val bullet: Boolean, val bulletStart: Boolean = false)

    private companion object {
        const val TEXT_W = 340     // dialog inner text block width in GUI px
        const val PAD_TOP = 4      // first line's top inset
        const val PAD_BOTTOM = 2   // tail margin
        const val LINE_H = 11
        const val BULLET = "· "
        const val BACK_W = 60
    }
}
