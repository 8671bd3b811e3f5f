/*
 * Starts the app as a phone would, with Robolectric as its host: WorkManager's initialisation
 * provider, the keystore stand-in, then MainActivity. Prints the texts the screen shows and
 * saves a picture of it to target/screen.png. Run by the README's start command.
 */
package fr.brariro.synczen.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.startup.InitializationProvider
import fr.brariro.synczen.MainActivity
import fr.brariro.synczen.stubs.AndroidKeyStoreStub
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The Robolectric runner hosts the app on the JVM; NATIVE graphics makes draw() produce real
 * pixels, and the qualifiers give a 411×891 dp screen at xhdpi, twice as many pixels each way.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        AndroidKeyStoreStub.install()
        // Creates the provider under the app's startup authority and runs its onCreate, which runs
        // the registered initializers.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "fr.brariro.synczen.androidx-startup")
        // setup() moves the activity through create, start, resume and visible.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Lets the database flows deliver and Compose draw its frames.
        repeat(20) {
            Thread.sleep(50)
            // The real sleep gives background threads time to work; idleFor advances the main
            // looper clock by 50 ms and runs what falls due, about one second of each over the 20
            // rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        val root = activity.window.decorView
        println("== ${activity.title}: texts on the screen ==")
        // Uses the unmerged tree so that every node's own texts are printed; with no Compose root,
        // nothing is printed.
        findComposeRoot(root)?.semanticsOwner?.unmergedRootSemanticsNode?.let { printTexts(it) }

        // Sized from the laid-out decor view; createBitmap throws if either size is zero.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screen.png")
        // PNG is lossless, so the quality of 100 has no effect; the target directory must already
        // exist, or opening the stream fails.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screen saved to ${file.absolutePath} ==")
    }

    /**
     * Depth-first over the children in order, returning the first Compose root found.
     */
    private fun findComposeRoot(view: View): ViewRootForTest? = when (view) {
        is ViewRootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findComposeRoot(view.getChildAt(it)) }
        else -> null
    }

    private fun printTexts(node: SemanticsNode) {
        // A Text property can hold several strings, and each is printed on its own line.
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        // Editable text goes in brackets to tell field contents apart from labels.
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[${it.text}]") }
        node.children.forEach { printTexts(it) }
    }
}
