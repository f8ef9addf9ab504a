/*
 * Checks the share and print actions for a recipe. Share must start a chooser that wraps a send
 * intent with the title as subject and the raw recipe as plain text. Print builds an HTML page in
 * a WebView, so a shadow records the page it is given and the view it was given to. The print test
 * reads that page to check escaping, then finishes the page itself to run the print callback.
 */
package de.minotra.kochrezepte

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecipeActionsTest.LastWebView::class])
class RecipeActionsTest {
    /** Remembers the page that the last WebView was given, and the view without holding it. */
    @Implements(WebView::class)
    class LastWebView : ShadowWebView() {
        /**
         * Robolectric injects the real WebView that this shadow stands for.
         */
        @field:RealObject private lateinit var view: WebView

        @Implementation
        override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
            // Kept in the companion so the test can read the page after print returns without
            // holding any reference to the action's objects.
            lastPage = data
            // A weak reference, so that recording the view does not itself keep it alive;
            // otherwise the collection check in the print test would prove nothing.
            lastView = WeakReference(view)
        }

        companion object {
            var lastPage: String? = null
            var lastView: WeakReference<WebView>? = null
        }
    }

    /**
     * The title and ingredient hold <, >, quotes and &, so share must pass them through unchanged
     * and print must escape them.
     */
    private val recipe = Recipe("x", "Pasta <al> \"forno\"", "Aufläufe", listOf("200 g Nudeln & Käse"), listOf("Backen.", "Servieren."))

    @Test
    fun shareOpensAChooserWithSubjectAndText() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        RecipeActions.share(activity, recipe)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The send intent travels inside the chooser as EXTRA_INTENT; the typed getter used here
        // is deprecated on newer APIs.
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(recipe.title, send.getStringExtra(Intent.EXTRA_SUBJECT))
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        // The plain text keeps the markup characters as they are, followed by a bulleted
        // ingredient list.
        assertTrue(text.startsWith("Pasta <al> \"forno\"\n\nZutaten:\n• 200 g Nudeln & Käse\n"))
        assertTrue(text.contains("1. Backen.\n2. Servieren.\n"))
    }

    @Test
    fun printEscapesTheRecipeInItsPage() {
        RecipeActions.print(Robolectric.buildActivity(Activity::class.java).setup().get(), recipe)
        val page = LastWebView.lastPage!!
        assertTrue(page.contains("<h1>Pasta &lt;al&gt; &quot;forno&quot;</h1>"))
        assertTrue(page.contains("<li>200 g Nudeln &amp; Käse</li>"))
        // No raw tag may survive anywhere in the page.
        assertFalse(page.contains("<al>"))

        // A collection before the page has finished leaves the WebView whose callback prints.
        repeat(3) { System.gc() }
        val view = LastWebView.lastView!!.get()
        assertNotNull(view)
        // Calling onPageFinished by hand stands in for the page load completing, which is what
        // triggers printing.
        shadowOf(view).webViewClient.onPageFinished(view, null)
    }
}
