/*
 * Wraps one group of controls in a lightly elevated card, with an optional heading above the
 * content in a padded, evenly spaced column.
 */
package com.zenrarex.jvelaser.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A titled card around one group of controls. A null [title] draws the card without a heading.
 */
@Composable
fun SectionCard(
    title: String?,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // fillMaxWidth is added after the caller's modifier, so the card fills whatever width that
    // modifier leaves.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp,
    ) {
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Without a title, the content starts right at the padding.
            if (title != null) Text(title, style = DesktopSectionTitleStyle)
            content()
        }
    }
}
