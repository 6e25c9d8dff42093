package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.launch
import com.braronix.cobblemarket.writeConfig
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ItemMarketScreenTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `from the entry Dev sells his held stack, buys 1 of bob's 2 and claims his cancelled listing from the returns`() {
        writeConfig(dir)
        val out = launch(dir, "give emerald 2", "join bob", "as bob", "give diamond 2",
            """send SellItemPayload {"itemId":"minecraft:diamond","itemNbt":{},"count":2,"price":3}""", "as Dev", "give gold_ingot 10",
            "command /market", "click Item market", "tick", "click Price each", "type 4", "click Sell held", "tick",
            "click Buy", "screen", "click Confirm", "tick", "screen",
            "click Cancel", "tick", "click Returns", "tick", "click Claim all", "tick", "screen", "quit")
        assertTrue("<- Dev MarketResultPayload(success=true, message=translation{key='cobblemarket.market.listed', args=[translation{key='item.minecraft.emerald'" in out, out)
        val dialog = out.substringAfter("screen: ").substringBefore("screen: ")
        assertTrue("text \"Total: 3 " in dialog.substringAfter("text \"Buy\""), dialog)
        assertTrue("<- bob MarketNoticePayload(" in out && "count=1, fromAuction=false)" in out, out)
        val bought = out.substringAfter("cobblemarket.market.bought").substringAfter("screen: ")
        assertTrue("text \"item.minecraft.diamond x1\"" in bought && "text \"bob\"" in bought, bought)
        val returns = out.substringAfterLast("screen: ")
        assertTrue("text \"1 returns claimed.\"" in returns && "\"Returns (0)\"" in returns, returns)
    }
}
