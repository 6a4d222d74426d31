/*
 * Prints MainActivity's title, then the texts, editable text and content descriptions of every
 * node in the unmerged semantics tree, marked [field] and [icon]. It asserts nothing.
 */
package com.dortera.pixelpayclient

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.dortera.pixelpayclient.ui.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Not a test: `mvn -q test -Dtest=ShowMainScreen` starts the app (MainActivity) and prints what its screen shows. */
@RunWith(RobolectricTestRunner::class)
class ShowMainScreen {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun show() {
        rule.waitForIdle()
        println("=== ${rule.activity.title} ===")
        // The matcher accepts every node. The unmerged tree keeps child texts on their own nodes
        // instead of folding them into parents.
        rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes().forEach { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().forEach { println("  ${it.text}") }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { println("  [field] $it") }
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().forEach { println("  [icon] $it") }
        }
    }
}
