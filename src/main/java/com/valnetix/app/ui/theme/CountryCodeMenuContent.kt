/*
 * Builds the rows of a country-code dropdown inside a column, one row per (name, code) pair.
 * Choosing a row writes its code into the caller's country-code state, closes the menu by setting
 * the expanded state to false, and then clears focus. The caller owns both MutableState holders
 * and reads them to show the chosen code and to decide whether the menu is visible.
 */
package com.valnetix.app.ui.theme

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.CountryCodeMenuContent(
    countryCodes: List<Pair<String, String>>,
    focusManager: FocusManager,
    countryCode: MutableState<String>,
    isCountryCodeMenuExpanded: MutableState<Boolean>
) {
    // Each pair is read as (name, code); an empty list gives no rows, and duplicate codes give
    // separate rows that set the same value.
    countryCodes.forEach { (name, code) ->
        DropdownMenuItem(
            text = {
                CountryCodeItemLabel(
                    name = name,
                    code = code
                )
            },
            onClick = remember(code, focusManager) {
                {
                    setCountryCode(countryCode, code)
                    setCountryCodeMenuExpanded(
                        isCountryCodeMenuExpanded,
                        false
                    )
                    focusManager.clearFocus()
                }
            },
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(
                horizontal = 16.dp,
                vertical = 8.dp
            )
        )
    }
}

@Composable
fun CountryCodeItemLabel(name: String, code: String) {
    // The code is shown after a plus sign that this function adds, so "47" with name "Norway"
    // renders as "Norway (+47)".
    Text("$name (+$code)")
}

fun setCountryCode(countryCode: MutableState<String>, code: String) { countryCode.value = code }

fun setCountryCodeMenuExpanded(isCountryCodeMenuExpanded: MutableState<Boolean>, expanded: Boolean) {
    isCountryCodeMenuExpanded.value = expanded
}
