package com.braronix.cobblemarket.client

import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.vertex.BufferBuilder
import com.mojang.blaze3d.vertex.BufferUploader
import com.mojang.blaze3d.vertex.DefaultVertexFormat
import com.mojang.blaze3d.vertex.Tesselator
import com.mojang.blaze3d.vertex.VertexFormat
import com.braronix.cobblemarket.network.ListingEntry
import com.braronix.cobblemarket.network.PokemonPreview
import com.braronix.cobblemarket.util.StatNames
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.renderer.GameRenderer
import net.minecraft.client.renderer.ShaderInstance
import net.minecraft.resources.ResourceLocation
import org.joml.Matrix4f

/**
 * Hexagonal stats chart drawn over Cobblemon's summary stats chart texture
 * (`textures/gui/summary/summary_stats_chart.png`), with a flat translucent fill and a
 * colored label + value per stat.
 *
 * Scalable: [draw] accepts a [scale] factor applied to the base 166×192 texture. Hexagon layout,
 * clockwise from the top: HP, ATK, DEF, Speed (bottom), SpDEF, SpATK. Fill vertices are clamped to
 * at least [MIN_RATIO] of the radius so a low stat still shows a small area. Labels sit outward of
 * their vertex: HP/Speed centered, right-side labels left-aligned, left-side labels right-aligned.
 */
object StatsChart {
    private val CHART_TEX = ResourceLocation.fromNamespaceAndPath(
        "cobblemon",
        "textures/gui/summary/summary_stats_chart.png"
    )

    // Chart texture geometry (166×192 px) and hexagon center/radius.
    private const val TEX_W = 166
    private const val TEX_H = 192
    private const val HEX_CX = 83f
    private const val HEX_CY = 96f
    private const val HEX_R = 96f
    private const val MIN_RATIO = 0.104166664f  // minimum fill fraction of the radius
    private const val COS30 = 0.86602540f

    // Width budget reserved for a side label.
    private const val MAX_LABEL_W = 42f
    // Vertical footprint of a label + value stack.
    private const val LABEL_BLOCK_H = 18
    // Extra vertical padding in the total height.
    private const val V_PAD = 3
    const val PANEL_SCALE = 0.4375f

    // Chart→label gap: vertical (radial offset of the label anchor) and horizontal (side labels).
    private const val LABEL_GAP_V = 12
    private const val LABEL_GAP_H = 4

    /**
     * Scale factor (fraction of the base 192px texture height) that makes the chart + label block fit
     * in the given vertical space, clamped to 0.32..0.5.
     */
    fun scaleForAvailableHeight(availableH: Int): Float {
        // With 2*12 + 18 + 3 = 45 px fixed, an availableH of 141 gives (141 - 45) / 192 = 0.5.
        // That inverts heightFor, where heightFor(0.5) = 141.
        val fixed = 2 * LABEL_GAP_V + LABEL_BLOCK_H + V_PAD
        return ((availableH - fixed).toFloat() / TEX_H).coerceIn(0.32f, 0.5f)
    }

    /**
     * Same fit as [scaleForAvailableHeight] but clamped to 0.25..[PANEL_SCALE].
     */
    fun panelScaleForAvailableHeight(availableH: Int): Float {
        val fixed = 2 * LABEL_GAP_V + LABEL_BLOCK_H + V_PAD
        return ((availableH - fixed).toFloat() / TEX_H).coerceIn(0.25f, PANEL_SCALE)
    }

    /** Total drawn width at [scale] (hexagon side extent + side label budget on both sides). */
    fun widthFor(scale: Float): Int = (
        2 * ((HEX_R * scale + LABEL_GAP_H) * COS30 + MAX_LABEL_W) + 9
        ).roundToInt()

    /** Total drawn height at [scale] (scaled radius, label gaps and label block). */
    fun heightFor(scale: Float): Int = (
        2 * (HEX_R * scale + LABEL_GAP_V) + LABEL_BLOCK_H + V_PAD
        ).roundToInt()

    /** Horizontal inset of the chart inside its [widthFor] slot, based on the widest left-side label. */
    fun leftInset(font: Font, scale: Float): Int {
        val hexR = HEX_R * scale
        // Only the two left-side label names are measured, not their value strings.
        val leftStart = maxOf(font.width(labelOf(4)), font.width(labelOf(5)))
        val chartLeft = (hexR + LABEL_GAP_H) * COS30 + leftStart
        return (widthFor(scale) / 2f - chartLeft).toInt().coerceAtLeast(0)
    }

    private fun labelOf(index: Int) = when (index) {
        0 -> StatNames.HP
        1 -> StatNames.ATK
        2 -> StatNames.DEF
        3 -> StatNames.SPEED
        4 -> StatNames.SP_DEF
        else -> StatNames.SP_ATK
    }

    fun of(entry: ListingEntry): IntArray? {
        // A negative HP marks a listing without stats, so no chart is drawn.
        if (entry.statsHp < 0) return null
        return intArrayOf(
            entry.statsHp, entry.statsAtk, entry.statsDef,
            entry.statsSpe, entry.statsSpDef, entry.statsSpAtk
        )
    }

    fun of(preview: PokemonPreview): IntArray? {
        if (preview.statsHp < 0) return null
        return intArrayOf(
            preview.statsHp, preview.statsAtk, preview.statsDef,
            preview.statsSpe, preview.statsSpDef, preview.statsSpAtk
        )
    }

    fun of(extra: Map<String, String>): IntArray? {
        // Only a missing or negative HP rejects the map. Other missing or unparsable stats become
        // -1, drawn at the minimum fill with "-1" as their value.
        val hp = extra["statsHp"]?.toIntOrNull() ?: return null
        if (hp < 0) return null
        return intArrayOf(
            hp,
            extra["statsAtk"]?.toIntOrNull() ?: -1,
            extra["statsDef"]?.toIntOrNull() ?: -1,
            extra["statsSpe"]?.toIntOrNull() ?: -1,
            extra["statsSpDef"]?.toIntOrNull() ?: -1,
            extra["statsSpAtk"]?.toIntOrNull() ?: -1
        )
    }

    /**
     * stats follows the of() order. Indices 0..5 map to labelOf and VALUE_COLORS, so a seventh
     * entry would index past VALUE_COLORS. Returns the height used, so callers can stack content
     * below.
     */
    fun draw(
        context: GuiGraphics,
        font: Font,
        centerX: Int,
        topY: Int,
        stats: IntArray,
        scale: Float
    ): Int {
        val chartH = heightFor(scale)

        // Blit the scaled 166×192 texture in a translated/scaled frame.
        val chartTexW = (TEX_W * scale).toInt()
        val chartTexH = (TEX_H * scale).toInt()
        val cx2 = centerX - chartTexW / 2
        // Centers the integer-truncated texture vertically inside the heightFor block, leaving
        // room for the top and bottom labels.
        val chartCY2 = topY + (chartH - chartTexH) / 2
        context.pose().pushPose()
        context.pose().translate(cx2.toDouble(), chartCY2.toDouble(), 0.0)
        context.pose().scale(scale, scale, 1f)
        context.blit(CHART_TEX, 0, 0, 0f, 0f, TEX_W, TEX_H, TEX_W, TEX_H)
        context.pose().popPose()

        // Polygon geometry scaled to match the drawn texture.
        val cx = centerX.toFloat()
        val chartCY = topY + chartH / 2f
        val hexR = HEX_R * scale

        // Fill polygon: each stat is a fraction of the radius (400 = full), clamped to at least MIN_RATIO.
        val fillRatios = stats.map { (it.toFloat() / 400f).coerceIn(MIN_RATIO, 1f) }
        val polyX = mutableListOf<Float>()
        val polyY = mutableListOf<Float>()
        for (i in fillRatios.indices) {
            // Starts at -90° (top) and steps 60°. With screen y pointing down, this runs
            // clockwise: index 3 lands at +90°, the bottom.
            val a = Math.toRadians(-90.0 + i * 60.0)
            polyX.add(cx + hexR * cos(a).toFloat() * fillRatios[i])
            polyY.add(chartCY + hexR * sin(a).toFloat() * fillRatios[i])
        }
        // The hex literal exceeds Int.MAX_VALUE and is a Long. toInt() keeps the low 32 bits, so
        // the 0x99 byte stays the alpha that triangle() reads from the top byte.
        val fillColor = 0x9900D7FF.toInt() // translucent light blue fill
        // The shader and blend state must be set before the triangles are submitted. Blend is
        // switched off afterwards so later GUI drawing is unaffected.
        RenderSystem.setShader(::getPositionColorProgram)
        RenderSystem.enableBlend()
        for (i in polyX.indices) {
            // Wraps the last vertex back to the first, closing the fan of six center-based
            // triangles.
            val j = (i + 1) % polyX.size
            triangle(context, fillColor, cx, chartCY, polyX[j], polyY[j], polyX[i], polyY[i])
        }
        RenderSystem.disableBlend()

        for (i in fillRatios.indices) {
            val a = Math.toRadians(-90.0 + i * 60.0)
            val nx = cos(a).toFloat()
            val ny = sin(a).toFloat()
            val text = labelOf(i)
            val tw = font.width(text)
            val valueText = stats[i].toString()
            val vw = font.width(valueText)
            val slotW = maxOf(tw, vw)
            // The anchor sits LABEL_GAP_V px beyond the full radius, not the fill vertex, so
            // labels stay put whatever the stat values.
            val textY = (chartCY + (hexR + LABEL_GAP_V) * ny).toInt()
            val textX = when {
                i == 0 || i == 3 -> (cx - slotW / 2f).toInt() // HP / Speed: top and bottom centered
                nx >= 0f -> (cx + (hexR + LABEL_GAP_H) * nx).toInt() // on the right: left-aligned
                else -> ((cx + (hexR + LABEL_GAP_H) * nx).toInt()) - slotW // on the left: right-aligned
            }
            // The label is drawn 10 px above the anchor and the value 1 px above it. Each string
            // is centered within slotW, the wider of the two.
            context.drawString(font, text, textX + (slotW - tw) / 2, textY - 10, VALUE_COLORS[i])
            context.drawString(font, valueText, textX + (slotW - vw) / 2, textY - 1, VALUE_COLORS[i])
        }
        return chartH
    }

    // Label/value colors by chart index [HP, ATK, DEF, Speed, SpDEF, SpATK].
    private val VALUE_COLORS = intArrayOf(
        6750054,
        16737894,
        16764006,
        16751103,
        6750105,
        6724095
    )

    private fun triangle(
        context: GuiGraphics,
        color: Int,
        x1: Float,
        y1: Float,
        x2: Float,
        y2: Float,
        x3: Float,
        y3: Float
    ) {
        // Unpacks ARGB: the top byte is alpha, the lowest is blue.
        val a = (color ushr 24 and 0xFF) / 255f
        val r = (color ushr 16 and 0xFF) / 255f
        val g = (color ushr 8 and 0xFF) / 255f
        val b = (color and 0xFF) / 255f
        // Uses the current pose matrix, so the triangle follows any transform active on context.
        val matrix: Matrix4f = context.pose().last().pose()
        val buffer: BufferBuilder = Tesselator.getInstance()
            .begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR)
        triangleVertex(buffer, matrix, r, g, b, a, x1, y1)
        triangleVertex(buffer, matrix, r, g, b, a, x2, y2)
        triangleVertex(buffer, matrix, r, g, b, a, x3, y3)
        BufferUploader.drawWithShader(buffer.buildOrThrow())
    }

    private fun triangleVertex(
        buffer: BufferBuilder,
        matrix: Matrix4f,
        r: Float,
        g: Float,
        b: Float,
        a: Float,
        x: Float,
        y: Float
    ) {
        buffer.addVertex(matrix, x, y, 0f).setColor(r, g, b, a)
    }

    private fun getPositionColorProgram(): ShaderInstance {
        return GameRenderer.getPositionColorShader()
    }
}
