/*
 * Checks two rules without the server. One is the colour of BillItem's amount for each status. The
 * other is UserCacheManager's subscription check, tried with end dates in two formats, past dates,
 * missing and unreadable dates, and the premium flag.
 */
package com.valnetix.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ApplicationProvider
import com.valnetix.app.ui.theme.BillItem
import com.valnetix.app.ui.theme.BillRecord
import com.valnetix.app.ui.theme.UserCacheManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric supplies the application context that UserCacheManager needs.
 */
@RunWith(RobolectricTestRunner::class)
class BillingRulesTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun aBillIsPaidOnlyWhenItsStatusIsSuccessOrApprovedInAnyCase() {
        // Three paid statuses that differ only in letter case, then three unpaid ones, including
        // the empty string.
        val statuses = listOf("success", "APPROVED", "Success", "pending", "failed", "")
        // One BillItem per status, in list order, all for 99.0 so that every item's text matches
        // the finder below.
        rule.setContent { androidx.compose.foundation.layout.Column { statuses.forEach { BillItem(BillRecord(amount = 99.0, status = it)) {} } } }
        // Reads each amount's colour from its laid-out text style. The nodes come back in tree
        // order, which matches the order of statuses.
        val colours = rule.onAllNodesWithText("₹99.0").fetchSemanticsNodes().map { node ->
            mutableListOf<TextLayoutResult>().also { node.config[SemanticsActions.GetTextLayoutResult].action!!(it) }.single().layoutInput.style.color
        }
        val paid = Color(0xFF2E7D32)
        // The first three are paid; "pending", "failed" and the empty string are all red.
        assertEquals(listOf(paid, paid, paid, Color.Red, Color.Red, Color.Red), colours)
    }

    @Test
    fun subscriptionIsActiveUntilItsDateInEitherFormatAndFallsBackToThePremiumFlag() {
        val cache = UserCacheManager.getInstance(ApplicationProvider.getApplicationContext())
        // Saves and then reads back, so each case overwrites the previous case's data in the one
        // shared cache.
        fun active(premium: Boolean, until: String?) = cache.saveSubscriptionData(premium, until).let { cache.isSubscriptionActive() }
        // A future date counts even with the flag off, both space-separated and in ISO form with a
        // Z.
        assertEquals(true, active(false, "2999-01-01 10:00:00"))
        assertEquals(true, active(false, "2999-01-01T10:00:00.000Z"))
        // A past date wins over the premium flag, in either form.
        assertEquals(false, active(true, "2001-01-01 10:00:00"))
        assertEquals(false, active(true, "2001-01-01T10:00:00"))
        // With no date, the premium flag decides. The string "null" is treated like no date, and
        // the unreadable "soon" with the flag off is inactive.
        assertEquals(true, active(true, null))
        assertEquals(false, active(false, null))
        assertEquals(true, active(true, "null"))
        assertEquals(false, active(false, "soon"))
    }
}
