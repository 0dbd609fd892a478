package com.zenrarex.jvelaser.app.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Compact button padding ────────────────────────────────────────────────────

/** Compact button padding (12 dp horizontal, 6 dp vertical). */
internal val CompactButtonPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)

/** Compact body text style. */
internal val DesktopBodyStyle = TextStyle(fontSize = 13.sp, lineHeight = 17.sp)

/** Bold style for compact section headers. */
internal val DesktopSectionTitleStyle = TextStyle(
    fontSize = 14.sp,
    fontWeight = FontWeight.Bold,
    lineHeight = 18.sp,
)
