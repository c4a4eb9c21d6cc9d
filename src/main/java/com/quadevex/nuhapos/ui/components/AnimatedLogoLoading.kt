/*
 * Shows a full-screen loading view with the app logo centred on a solid background and a coloured
 * band of light sweeping diagonally across it. One infinite transition produces a float that sets
 * the gradient's start and end offsets on every frame. The logo is drawn on its own offscreen
 * layer so the band can be limited to the logo's own pixels.
 */
package com.quadevex.nuhapos.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.quadevex.nuhapos.R
import androidx.compose.animation.core.LinearEasing

@Composable
fun AnimatedLogoLoading(
    modifier: Modifier = Modifier,
    // WARNA UTAMA LAYAR ANDA
    backgroundColor: Color = MaterialTheme.colorScheme.background
) {
    val infiniteTransition = rememberInfiniteTransition(label = "shimmer_transition")

    // The value runs linearly from -500 to 1000 over 1500 ms, then jumps back to -500. At -500 the
    // band ends at (0,0), just off the top-left corner. At 1000 it starts at (1000,1000), which is
    // past the image unless the image is wider than 1000 px.
    val shimmerTranslate by infiniteTransition.animateFloat(
        initialValue = -500f,
        targetValue = 1000f,
        animationSpec = infiniteRepeatable(
            animation = tween(1500, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "shimmer_translate"
    )

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(backgroundColor),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(id = R.drawable.logo_512),
            contentDescription = "App Logo",
            modifier = Modifier
                .size(140.dp)
                // Agar efek shimmer berupa cahaya putih sulit jika mendarat di background,
                // membuat Layer agar logo dirender di lapisan terpisah
                .graphicsLayer {
                    // Offscreen compositing gives the image its own buffer. SrcAtop below then
                    // treats only the logo's pixels as its destination, so the column background
                    // is never lit.
                    compositingStrategy = CompositingStrategy.Offscreen
                }
                .drawWithContent {
                    drawContent() // Gambar logo asli

                    // Cahaya hanya diproyeksikan persis per-pixel di atas logo ini sahaja!
                    drawRect(
                        brush = Brush.linearGradient(
                            colorStops = arrayOf(
                                0.0f to Color.Transparent,
                                0.2f to Color(0xFFFFD700).copy(alpha = 0.6f),
                                0.35f to Color.Transparent,
                                0.5f to Color.White.copy(alpha = 0.9f),       // Pusat Cahaya Gemerlap
                                0.65f to Color.Transparent,
                                0.8f to Color(0xFF00BFFF).copy(alpha = 0.6f),
                                1.0f to Color.Transparent
                            ),
                            start = Offset(shimmerTranslate, shimmerTranslate),
                            end = Offset(shimmerTranslate + 500f, shimmerTranslate + 500f)
                        ),
                        blendMode = BlendMode.SrcAtop // Kunci agar cahaya tercampur manis dengan silhouette logo!
                    )
                }
        )
    }
}
