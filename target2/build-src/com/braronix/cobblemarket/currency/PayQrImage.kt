package com.braronix.cobblemarket.currency

import com.braronix.cobblemarket.config.CobbleMarketConfig
import com.braronix.cobblemarket.util.ConfigImage

/**
 * Payment QR code PNGs for the RP shop, read through [ConfigImage] from the [QR_DIR] directory.
 *
 * Two layers:
 * - the GLOBAL QR (`pointsShopPayQrImage`): the default; tiers without their own code show it at
 *   the LIST price.
 * - PER-TIER QRs: a tier may name its own "fixed amount" code image; such a tier charges its
 *   LIST price exactly.
 */
object PayQrImage {

    /**
     * Directory name passed to every ConfigImage call here, so the README, the per-tier images and
     * the global image all resolve under the same folder.
     */
    const val QR_DIR = "qr"

    /** Drop cached images so the next open re-reads files. */
    fun reset() = ConfigImage.reset()

    /**
     * Writes the README only when none exists, so an admin's edits to it survive repeated calls;
     * the QR images themselves are never created here.
     */
    fun ensureDir() = ConfigImage.writeReadmeIfAbsent(QR_DIR, README_TEXT)

    /** The code image named [fileName], as PNG bytes (null if not available). */
    fun load(fileName: String): ByteArray? = ConfigImage.load(QR_DIR, fileName)

    /**
     * True only when the configured global file name loads as an image; tiers without their own
     * code depend on this, so a missing or rejected file makes the global fallback unavailable.
     */
    fun globalAvailable(): Boolean = load(CobbleMarketConfig.pointsShopPayQrImage) != null

    /**
     * Shown to server admins as the folder's README. The 512KB, 2048x2048 and 208x110 figures are
     * stated here as text only and nothing in this object enforces them, so they must be kept in
     * step by hand with the image loading and the popup drawing.
     */
    private val README_TEXT = """
        CobbleMarket - RP top-up payment QR codes
        =========================================

        Put YOUR payment QR image HERE (plain file name, no path), then fill in that
        file name in game: Admin Panel -> Server Config -> RP Shop.

        ANY payment method that gives you a QR code works: PayPal, Cash App, Venmo,
        Ko-fi, Buy Me a Coffee, a bank transfer QR, WeChat / Alipay, ...

        - PNG only. Max 512KB and max 2048x2048 pixels per image.
        - A payment QR is square: about 512x512 is plenty. The popup draws the image
          at most 208x110 pixels, so a very wide image gets scaled down and hard to scan.
        - The mod cannot verify payments (no provider gives us a callback), so players
          tap "I have paid" as a CLAIM and you grant the RP after checking your own
          statement. The mod shows the order number and the exact amount right next to
          the QR, and never bakes them into the image.
        - ⚠ IF YOUR PROVIDER CHARGES A FEE (PayPal, Stripe, ...): the sum that actually
          reaches you will NOT equal what the player sent, so the amount alone cannot
          be matched. Use the ORDER NUMBER instead, and tell players to
          put it in the payment note (the popup shows it prominently for that reason).
        - A tier may have its OWN QR image ("fixed amount" codes, e.g. made with your
          payment app's "set amount" feature): that tier then charges the list price
          exactly. Tiers without one fall back to the global image, and are charged the
          list price too.
        - Files are read on demand (no restart needed); replacing an image takes effect
          for the next order opened.

        收款码目录
        ==========
        把微信/支付宝的收款码 PNG 放在这里（只写文件名，不带路径），
        然后在游戏里填：管理面板 -> 服务器配置 -> RP 配置。

        - 只认 PNG，单张不超过 512KB、像素不超过 2048×2048。
        - 收款码本身是正方形，512×512 左右就够。弹窗里最大只画 208×110 像素，
          宽扁的图会被缩得很小、容易扫不出来。
        - 档位可以配自己的收款码（微信/支付宝的「设置金额」码），
          该档实付金额就等于码上的金额；没配专用码的档位走全局码，实付同样是档位标价。
        - 读图是按需的（改图不用重启），换了图对下一笔新订单生效。
        - ⚠ 用**收手续费**的渠道（PayPal / Stripe 等）时到账金额会少于玩家付的，
          此时请改用**订单号**核对（弹窗里订单号是显眼展示的，
          提醒玩家把它填进付款备注）。
    """.trimIndent()
}
