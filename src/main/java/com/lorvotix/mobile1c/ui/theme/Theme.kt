/*
 * Sets up the app's Material 3 theme and a palette of public accent colours. Mobile1CTheme chooses
 * the dark or light scheme from its flag, which defaults to the system setting, and passes it with
 * default typography to MaterialTheme. The public accent colours sit outside both schemes, so they
 * stay the same in dark mode.
 */
package com.lorvotix.mobile1c.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val BrandBlue = Color(0xFF1565C0)
private val BrandBlueDark = Color(0xFF0D47A1)

val receiptGreen = Color(0xFF2E7D32)
val shipmentBlue = Color(0xFF1565C0)
val transferOrange = Color(0xFFEF6C00)
val inventoryPurple = Color(0xFF6A1B9A)
val checkTeal = Color(0xFF00838F)
val searchGray = Color(0xFF546E7A)
val historyBrown = Color(0xFF5D4037)
val settingsSlate = Color(0xFF37474F)

private val LightColors = lightColorScheme(
    primary = BrandBlue,
    onPrimary = Color.White,
    secondary = BrandBlueDark,
)

/**
 * Sets the same three roles as the light scheme; all other roles come from the darkColorScheme
 * defaults.
 */
private val DarkColors = darkColorScheme(
    primary = BrandBlue,
    onPrimary = Color.White,
    secondary = BrandBlueDark,
)

/**
 * App theme: Material 3 light or dark colour scheme with the brand blue.
 */
@Composable
fun Mobile1CTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography = Typography(),
        content = content,
    )
}
