/*
 * A material3 dialog in the teal palette of TealSnackbar: the title, the message, a confirm button
 * and, only when dismissText is not empty, a dismiss button. A tap outside or the back key calls
 * onDismiss.
 */
package com.quadevex.nuhapos.ui.components

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun TealDialog(
    title: String,
    message: String,
    confirmText: String,
    dismissText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    val teal = Color(0xFF2C9187)

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(message) },
        confirmButton = {
            Button(
                onClick = onConfirm,
                colors = ButtonDefaults.buttonColors(containerColor = teal, contentColor = Color.White)
            ) { Text(confirmText) }
        },
        dismissButton = if (dismissText.isNotEmpty()) {
            { TextButton(onClick = onDismiss) { Text(dismissText, color = teal) } }
        } else null,
        shape = RoundedCornerShape(24.dp),
        containerColor = Color(0xFFE6F7F5),
        titleContentColor = teal,
        textContentColor = Color(0xFF1F2937)
    )
}
