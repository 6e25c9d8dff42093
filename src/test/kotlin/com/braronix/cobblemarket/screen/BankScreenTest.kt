/*
 * Runs the bank screen as a launch script for the default player Dev, with purple card self-apply
 * switched on and a purple card apply deposit of 5. With 20 gold ingots Dev deposits, borrows,
 * repays, settles, opens the loan history, applies for the purple card and returns to the market
 * entry. The five "screen" prints are checked in order.
 */
package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.finance.bankConfig
import com.braronix.cobblemarket.launch
import com.braronix.cobblemarket.writeConfig
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class BankScreenTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `the market entry's Bank button opens the bank, whose buttons deposit, lend, repay, settle, show the history and the board and apply for the purple card`() {
        writeConfig(dir, extra = bankConfig("purpleCardSelfApply" to true, "purpleCardApplyDeposit" to 5))
        // Of the 20 ingots, 10 are deposited; "#7" is a field that gets 1 before the loan is
        // taken.
        val out = launch(dir, "give gold_ingot 20", "command /market", "click Bank", "tick",
            "click Amount", "type 10", "click Deposit", "tick", "screen",
            "click Borrow", "click #7", "type 1", "click Take loan", "tick", "click Repay", "tick", "screen",
            "click Pay period", "tick", "click Settle", "tick", "click Loan history", "screen",
            "click Cards", "click Purple", "tick", "click Apply", "tick", "click #0", "tick", "click Cards", "screen",
            "click #0", "screen", "quit")
        val screens = out.split("screen: ").drop(1)
        // The balance shows the 10 deposited, and no Admin button appears here.
        assertTrue(screens[0].startsWith("MeowthBankScreen") && "text \"Balance: 10 " in screens[0] && "\"Admin\"" !in screens[0], out)
        // The loan shows as a plan of two periods with none paid yet.
        assertTrue("0/2 periods paid, active" in screens[1] && "\"Pay period\"" in screens[1] && "\"Settle\"" in screens[1], out)
        // The history row shows loan #1 of 10 gold ingots over 2 periods, closed once settled.
        assertTrue(out.contains("cobblemarket.finance.repaid") && "#1 Dev borrowed 10 item.minecraft.gold_ingot in 2 periods, closed" in screens[2], out)
        // Applying sends the celebration and counts Dev as the first of 20 holders.
        assertTrue(out.contains("<- Dev CardCelebrationPayload(kind=purple)") && "Meowth·Purple Card holders: 1/20" in screens[3], out)
        assertTrue(screens[3].startsWith("MeowthBankScreen") && screens[4].startsWith("MarketEntryScreen"), out)
    }
}
