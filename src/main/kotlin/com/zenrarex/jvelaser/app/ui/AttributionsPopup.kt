/*
 * Lists the credits for each library the program uses, then the licenses those libraries are
 * under, in a dialog whose content scrolls once it would grow past 420 dp. Both lists are fixed
 * constants, so the dialog keeps no state of its own. Close and dismissal both just call
 * onDismiss.
 */
package com.zenrarex.jvelaser.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The libraries the program is built on, each with its author and license. */
private val ATTRIBUTIONS = listOf(
    Attribution("Kotlin, kotlinx.coroutines, kotlinx.serialization", "JetBrains s.r.o.", "Apache License 2.0"),
    Attribution("Compose Multiplatform and Skiko", "JetBrains s.r.o. and The Android Open Source Project", "Apache License 2.0"),
    Attribution("Skia", "Google LLC", "BSD 3-Clause License"),
    Attribution("JTS Topology Suite", "LocationTech and Vivid Solutions", "Eclipse Public License 2.0 / Eclipse Distribution License 1.0"),
    Attribution("Apache Batik", "The Apache Software Foundation", "Apache License 2.0"),
    Attribution("OSHI", "The OSHI Project Contributors", "MIT License"),
    Attribution("Multiplatform Settings", "Russell Wolf", "Apache License 2.0"),
    Attribution("vecmath", "Sun Microsystems and the vecmath contributors", "GPLv2 with the Classpath Exception"),
)

/** Where the full text of each license above can be read. */
private val LICENSE_TEXTS = listOf(
    LicenseText("Apache License 2.0", "https://www.apache.org/licenses/LICENSE-2.0"),
    LicenseText("BSD 3-Clause License", "https://opensource.org/license/bsd-3-clause"),
    LicenseText("Eclipse Public License 2.0", "https://www.eclipse.org/legal/epl-2.0/"),
    LicenseText("Eclipse Distribution License 1.0", "https://www.eclipse.org/org/documents/edl-v10.php"),
    LicenseText("MIT License", "https://opensource.org/license/mit"),
    LicenseText("GPLv2 with the Classpath Exception", "https://openjdk.org/legal/gplv2+ce.html"),
)

/** Credits and licenses of the parts the program uses. */
@Composable
fun AttributionsPopup(onDismiss: () -> Unit) {
    // heightIn caps the text area at 420 dp, and verticalScroll lets longer content scroll inside
    // that cap. Below the cap, the column takes only the height it needs.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Attributions") },
        text = {
            Column(
                Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each entry takes one line, with its name, author and license joined by dashes.
                // The reader matches the license named here to a heading under Licenses, but the
                // code does not check that the two lists agree.
                ATTRIBUTIONS.forEach { Text("${it.name} — ${it.author} — ${it.license}") }
                // The section title and each license heading share DesktopSectionTitleStyle, so
                // the headings look the same as the title.
                Text("Licenses", style = DesktopSectionTitleStyle)
                LICENSE_TEXTS.forEach {
                    Text(it.heading, style = DesktopSectionTitleStyle)
                    // Each heading is followed by that entry's body as plain text.
                    Text(it.body)
                }
            }
        },
        confirmButton = { Button(onClick = onDismiss) { Text("Close") } },
    )
}
