/*
 * Builds the desktop app's Material 3 light and dark color schemes and a scaled-down typography.
 * The two color builders are independent and return fixed palettes. The typography builder starts
 * from the default Material Typography and passes all fifteen styles through a private scaling
 * extension. That extension shrinks font size and line height through a unit-aware helper, so only
 * sp values change.
 */
package com.zenrarex.jvelaser.app

import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType
import androidx.compose.ui.unit.sp

/**
 * Light palette passed to lightColorScheme; any color role not named here keeps that function's
 * default.
 */
fun desktopColorScheme() =
    lightColorScheme(
        primary = Color(0xFF33658A),
        onPrimary = Color.White,
        primaryContainer = Color(0xFFD3E4F5),
        onPrimaryContainer = Color(0xFF0A2540),
        secondary = Color(0xFFB5591C),
        onSecondary = Color.White,
        secondaryContainer = Color(0xFFFCE0CB),
        onSecondaryContainer = Color(0xFF3D1F00),
        tertiary = Color(0xFF4C7A3F),
        onTertiary = Color.White,
        background = Color(0xFFE9ECF0),
        onBackground = Color(0xFF1B1C1E),
        surface = Color(0xFFFFFFFF),
        onSurface = Color(0xFF1B1C1E),
        surfaceVariant = Color(0xFFFBFCFD),
        onSurfaceVariant = Color(0xFF44474A),
        surfaceTint = Color(0xFF33658A),
        error = Color(0xFFBA1A1A),
        onError = Color.White,
        errorContainer = Color(0xFFFFDAD4),
        onErrorContainer = Color(0xFF410002),
        outline = Color(0xFF8D9399),
        outlineVariant = Color(0xFFC6CBD1),
    )

/**
 * Dark counterpart: dark onPrimaryContainer reuses the light primaryContainer color, and dark
 * onPrimary reuses light onPrimaryContainer, so container text keeps the same hues across modes.
 */
fun desktopDarkColorScheme() =
    darkColorScheme(
        primary = Color(0xFF9BC4E3),
        onPrimary = Color(0xFF0A2540),
        primaryContainer = Color(0xFF1D4A68),
        onPrimaryContainer = Color(0xFFD3E4F5),
        secondary = Color(0xFFE8A876),
        onSecondary = Color(0xFF3D1F00),
        secondaryContainer = Color(0xFF5A3413),
        onSecondaryContainer = Color(0xFFFCE0CB),
        tertiary = Color(0xFFA0CE8E),
        onTertiary = Color(0xFF1B3712),
        background = Color(0xFF1A1C1F),
        onBackground = Color(0xFFE4E6E9),
        surface = Color(0xFF242629),
        onSurface = Color(0xFFE4E6E9),
        surfaceVariant = Color(0xFF2C2E32),
        onSurfaceVariant = Color(0xFFC2C7CC),
        surfaceTint = Color(0xFF9BC4E3),
        error = Color(0xFFFFB4AB),
        onError = Color(0xFF690005),
        errorContainer = Color(0xFF93000A),
        onErrorContainer = Color(0xFFFFDAD4),
        outline = Color(0xFF8D9399),
        outlineVariant = Color(0xFF44474A),
    )

/**
 * The default scale of 0.85 shrinks every style, so a 16.sp size becomes 13.6.sp; a scale of 1
 * leaves sizes equal to the defaults.
 */
fun desktopTypography(scale: Float = 0.85f): Typography {
    val base = Typography()
    // copy keeps every other Typography field from base, so a style left out of this list would
    // stay at full size.
    return base.copy(
        displayLarge = base.displayLarge.scaled(scale),
        displayMedium = base.displayMedium.scaled(scale),
        displaySmall = base.displaySmall.scaled(scale),
        headlineLarge = base.headlineLarge.scaled(scale),
        headlineMedium = base.headlineMedium.scaled(scale),
        headlineSmall = base.headlineSmall.scaled(scale),
        titleLarge = base.titleLarge.scaled(scale),
        titleMedium = base.titleMedium.scaled(scale),
        titleSmall = base.titleSmall.scaled(scale),
        bodyLarge = base.bodyLarge.scaled(scale),
        bodyMedium = base.bodyMedium.scaled(scale),
        bodySmall = base.bodySmall.scaled(scale),
        labelLarge = base.labelLarge.scaled(scale),
        labelMedium = base.labelMedium.scaled(scale),
        labelSmall = base.labelSmall.scaled(scale)
    )
}

/**
 * Scales fontSize and lineHeight by the same factor to keep their ratio, so 16/24 sp at 0.85
 * becomes 13.6/20.4 sp; all other style attributes are copied unchanged.
 */
private fun TextStyle.scaled(factor: Float): TextStyle =
    copy(
        fontSize = fontSize.scaledTextUnit(factor),
        lineHeight = lineHeight.scaledTextUnit(factor)
    )

// Only sp units are scaled; em and unspecified values are left unchanged.
private fun TextUnit.scaledTextUnit(factor: Float): TextUnit =
    if (type == TextUnitType.Sp) (value * factor).sp else this
