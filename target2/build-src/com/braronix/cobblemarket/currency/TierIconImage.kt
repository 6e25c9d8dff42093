package com.braronix.cobblemarket.currency

import com.braronix.cobblemarket.util.ConfigImage

/**
 * Shop-tier coupon icons in the `icons` subdirectory handled by [ConfigImage]. The actual file
 * reading lives in [ConfigImage]; this object only seeds its own README.
 */
object TierIconImage {
    /** Subdirectory name only — pass this to [ConfigImage]. */
    const val ICON_DIR = "icons"

    /**
     * Bilingual text written once; it must stay in step with the limits and lookup order that the
     * image loading and tier settings really apply.
     */
    private val README_TEXT = """CobbleMarket - RP coupon images
===============================

Put your RP coupon images HERE (plain file name, no path), then fill the file name
for each tier in game: Admin Panel -> Server Config -> RP Shop -> edit a tier.

- PNG only. Max 512KB and max 2048x2048 pixels per image.
- Recommended size: 256x160 (the built-in coupon's ratio) or a multiple of it
  such as 512x320. The tier card's image box has that ratio, so a matching image
  fills it exactly; other ratios are scaled to fit and leave blank space around.
- Tiers without one use the built-in coupon image (which server packs may replace).
- Files are read on demand (no restart needed); replacing an image takes effect
  the next time a player opens the top-up screen.

RP 券图目录
==========
把档位的「RP 券」图放在这里（只写文件名，不带路径），
然后在游戏里填：管理面板 -> 服务器配置 -> RP 配置
（主界面的「默认券图」一行管全部档位；单档还可以在「编辑档位」里各配一张）。

- 只认 PNG，单张不超过 512KB、像素不超过 2048×2048。
- **建议尺寸 256×160**（内置券图的比例）或它的整数倍（512×320）：
  档位卡的图框就是这个比例，同比例的图正好填满；其他比例会等比缩放居中、四周留白。
- 没配的档位走「默认券图」，连默认都没配才用模组内置的那张。
- 读图是按需的（改图不用重启），换图对下一次打开充值界面生效。"""

    /** Writes the README into the icons directory if it isn't there yet. */
    fun ensureDir() {
        // An existing README is left untouched, so edits made on the server survive restarts and
        // this can be called every startup.
        ConfigImage.writeReadmeIfAbsent(ICON_DIR, README_TEXT)
    }

    /** Loads [fileName] from the icons directory (plain file name only), or null. */
    fun load(fileName: String): ByteArray? = ConfigImage.load(ICON_DIR, fileName)
}
