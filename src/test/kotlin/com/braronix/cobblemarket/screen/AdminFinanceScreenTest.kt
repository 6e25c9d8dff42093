/*
 * Runs the client through launch with a scripted list of inputs and checks the bank's finance
 * admin screen tab by tab from the printed output. alice first applies for the purple card, and
 * the owner then blocks bob's loans for one day, revokes alice's card, blocks bob's card
 * applications, sets his credit limit to 5000, views the credit rank and views the change log.
 * Every "screen" step prints the current screen, and the asserts index those prints in order.
 */
package com.braronix.cobblemarket.screen

import com.braronix.cobblemarket.finance.bankConfig
import com.braronix.cobblemarket.launch
import com.braronix.cobblemarket.writeConfig
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AdminFinanceScreenTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `the bank's Admin button opens the finance admin, whose tabs block loans, revoke a card, block a card application, set and rank credit and show the log`() {
        // Self-apply is switched on so that alice's application in the script succeeds and there
        // is a card to revoke.
        writeConfig(dir, "Dev", extra = bankConfig("purpleCardSelfApply" to true))
        // "click #3" picks a widget by its index. Deleting the three characters of the prefilled
        // "100" before typing leaves exactly "5000".
        val out = launch(dir, "join bob", "join alice", "as alice", "send RequestPurpleCardApplyPayload {}", "as Dev",
            "command /market", "click Bank", "tick", "click Admin", "tick",
            "click Player name", "type bo", "wait 300", "screen", "tick", "click bob", "click Duration", "type 1d",
            "click Block loans", "click Reason", "type late", "click Block", "tick", "screen",
            "click #3", "tick", "click Revoke", "tick", "screen",
            "click Card blocks", "click Player name", "type bob", "click Block card", "click Block", "tick", "screen",
            "click Credit limits", "click Player name", "type bob", "click Adjust", "tick",
            "click 100", "key backspace", "key backspace", "key backspace", "type 5000", "click Set", "tick", "screen",
            "click Credit rank", "tick", "screen", "click Change log", "tick", "screen", "quit")
        val screens = out.split("screen: ").drop(1)
        assertFalse("error:" in out, out)
        // A "1d" block reads 23h59m because a little time passes before the list is drawn.
        assertTrue(screens[0].startsWith("AdminFinanceScreen") && "\"bob  ·  Dev  ·  23h59m\"" in screens[1], out)
        assertTrue("client chat: alice no longer holds the Meowth·Purple Card." in out && "\"No card holders\"" in screens[2], out)
        assertTrue("\"bob  ·  permanent\"" in screens[3] && "\"5,000 \"" in screens[4], out)
        // bob, with a 5,000 limit, must come before alice's row in the rank.
        assertTrue(screens[5].indexOf("\"1. bob") in 0 until screens[5].indexOf("alice  ·  Limit"), out)
        // Each admin action above must leave one entry in the change log, naming Dev as the actor.
        listOf("Dev → bob  ·  Loans blocked", "Dev → alice  ·  Card revoked", "Dev → bob  ·  Card applications", "Dev → bob  ·  Credit limit set")
            .forEach { assertTrue(it in screens[6], out) }
    }
}
