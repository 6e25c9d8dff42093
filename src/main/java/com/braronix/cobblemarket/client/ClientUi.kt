package com.braronix.cobblemarket.client

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.resources.ResourceLocation
import net.minecraft.sounds.SoundEvent
import net.minecraft.sounds.SoundEvents
import net.minecraft.world.item.ItemStack

private val GROUPED = DecimalFormat("#,##0", DecimalFormatSymbols(Locale.ROOT))

/** A full amount with thousands grouped: 1234567 → "1,234,567". */
fun formatPriceLong(v: Long): String = GROUPED.format(v)

fun formatPrice(v: Int): String = formatPriceLong(v.toLong())

fun formatBalanceLong(v: Long): String = formatPriceLong(v)

/** A short amount: below 10,000 in full, then k / M / B with at most one decimal (12345 → "12.3k"). */
fun formatPriceShortLong(v: Long): String {
    val a = kotlin.math.abs(v)
    if (a < 10_000L) return formatPriceLong(v)
    val (div, unit) = when {
        a >= 1_000_000_000L -> 1_000_000_000.0 to "B"
        a >= 1_000_000L -> 1_000_000.0 to "M"
        else -> 1_000.0 to "k"
    }
    val scaled = kotlin.math.floor(a / div * 10) / 10
    val text = if (scaled % 1.0 == 0.0) scaled.toLong().toString() else scaled.toString()
    return (if (v < 0) "-" else "") + text + unit
}

/** An item with its durability bar and count. */
fun drawItemWithBar(context: GuiGraphics, stack: ItemStack, x: Int, y: Int) {
    context.renderItem(stack, x, y)
    context.renderItemDecorations(Minecraft.getInstance().font, stack, x, y)
}

@JvmName("drawItemWithBarExt")
fun GuiGraphics.drawItemWithBar(stack: ItemStack, x: Int, y: Int) = drawItemWithBar(this, stack, x, y)

internal fun modSound(path: String) = SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("cobblemarket", path))

internal fun playUiSound(sound: SoundEvent, pitch: Float = 1f, volume: Float = 1f) {
    Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(sound, pitch, volume))
}

fun playButtonClickSound() = playUiSound(SoundEvents.UI_BUTTON_CLICK.value(), 1f, 0.25f)

fun playFailSound() = playUiSound(modSound("result_fail"))

/** The click of the secret arrow: each click rings a little higher. */
fun playSecretClickSound(clicks: Int) = playUiSound(SoundEvents.UI_BUTTON_CLICK.value(), 1f + 0.2f * clicks.coerceIn(0, 5), 0.25f)

fun playSpinTickSound() = playUiSound(SoundEvents.UI_BUTTON_CLICK.value(), 1.6f, 0.15f)

fun playCameraShutterSound() = playUiSound(modSound("camera_shutter"))

/** The mod's own screens (package `screen`) are the market screens. */
fun isMarketScreen(screen: Screen?): Boolean =
    screen != null && screen.javaClass.name.startsWith("com.braronix.cobblemarket.screen.")
