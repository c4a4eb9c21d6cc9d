/*
 * Draws the given snackbar data as a capsule-shaped bar with 16 dp side and bottom margins. The
 * isError flag picks between a teal palette and a red palette.
 */
package com.quadevex.nuhapos.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun TealSnackbar(snackbarData: SnackbarData, isError: Boolean = false) {
    val tealBg = Color(0xFFE6F7F5)

    // Saat error: kartu notifikasi merah muda, tulisan merah
    val bgColor = if (isError) Color(0xFFFEF2F2) else tealBg
    val textColor = if (isError) Color(0xFFEF4444) else Color(0xFF2C9187)

    // Bentuk kapsul
    val rounded50 = RoundedCornerShape(50)

    Snackbar(
        snackbarData = snackbarData,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
        actionOnNewLine = false,
        shape = rounded50,
        containerColor = bgColor,
        contentColor = textColor,
        actionContentColor = textColor
    )
}
