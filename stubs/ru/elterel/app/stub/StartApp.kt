/*
 * The start command (README): MainActivity under Robolectric against StubServer, on a phone and on a TV.
 * Prints the texts the home screen shows and writes target/home-phone.png and target/home-tv.png.
 *   mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package ru.elterel.app.stub

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /** Loads the native graphics on the main thread, before coil's threads reach it. */
    @get:Rule(order = 0) val graphics = object : ExternalResource() {
        override fun before() { Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888) }
    }
    @get:Rule(order = 1) val stub = StubRule()
    @get:Rule(order = 2) val compose = appRule()

    @Test fun phone() = show("phone")

    @Test @Config(qualifiers = "w960dp-h540dp-land-television-xhdpi") fun tv() = show("tv")

    private fun show(name: String) {
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Популярные фильмы").fetchSemanticsNodes().isNotEmpty() }
        Thread.sleep(1500) // posters come from the stub on coil's own threads
        compose.waitForIdle()
        val texts = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            n.children.forEach(::walk)
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("== home, $name:\n" + texts.joinToString("\n"))
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        File("target/home-$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== picture: target/home-$name.png")
    }
}
