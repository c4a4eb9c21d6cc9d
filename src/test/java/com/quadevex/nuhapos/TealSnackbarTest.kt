/*
 * Replaces the activity's content with a SnackbarHost and checks the colour TealSnackbar gives its
 * message: teal without isError, red with it.
 */
package com.quadevex.nuhapos

import androidx.activity.compose.setContent
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quadevex.nuhapos.ui.components.TealSnackbar
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TealSnackbarTest {

    private val composeRule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val app: RuleChain = startApp(composeRule)

    private fun textColor(message: String): Color {
        val layouts = mutableListOf<TextLayoutResult>()
        // The node's GetTextLayoutResult action adds its layout to the list; layoutInput.style
        // holds the colour the text was drawn with.
        composeRule.onNodeWithText(message).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        return layouts.single().layoutInput.style.color
    }

    @Test
    fun snackbarShowsItsMessageInTealOrWithIsErrorInRed() {
        // A snapshot state, so changing it recomposes the content and restarts the LaunchedEffect
        // keyed on it.
        var shown by mutableStateOf("Transaksi tersimpan" to false)
        composeRule.activity.setContent {
            val host = remember { SnackbarHostState() }
            // Indefinite keeps the snackbar up so its text can be read.
            LaunchedEffect(shown) { host.showSnackbar(shown.first, duration = SnackbarDuration.Indefinite) }
            SnackbarHost(host) { TealSnackbar(it, isError = shown.second) }
        }
        assertEquals(Color(0xFF2C9187), textColor("Transaksi tersimpan"))

        // onNodeWithText waits for idle, so the new message is shown before textColor reads it.
        shown = "Koneksi gagal" to true
        assertEquals(Color(0xFFEF4444), textColor("Koneksi gagal"))
    }
}
