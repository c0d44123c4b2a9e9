/*
 * Builds the launch that Android would deliver and inspects the result. With a db path, the Intent
 * becomes an ACTION_SEND share whose file URI goes in both EXTRA_STREAM and the ClipData.
 * Robolectric's setup() runs the activity through create, start and resume, and the main looper is
 * then drained so that posted work finishes before the decor view is drawn. The drawing and the
 * text dump both read the same laid-out tree.
 */
package io.dalsania.sqleditor

import android.Manifest
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.dalsania.sqleditor.activities.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The host's part: starts the app as Android would (storage permission granted as a user grants it),
 * hands it the file given with -Ddb=PATH as a shared file, writes the screen to target/screen.png and
 * prints the texts on screen. Run by the README's start command, not by the default test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // A blank -Ddb value counts as absent, which leaves a plain launch Intent.
        val db = System.getProperty("db")?.takeIf { it.isNotBlank() }
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        if (db != null) {
            // absoluteFile resolves a relative path against the working directory, because a file
            // URI needs an absolute path.
            val uri = Uri.fromFile(File(db).absoluteFile)
            intent.action = Intent.ACTION_SEND
            intent.type = "application/octet-stream"
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            intent.clipData = ClipData.newRawUri("", uri)
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Runs the messages queued on the main thread during setup, so the screen is complete
        // before it is captured.
        shadowOf(Looper.getMainLooper()).idle()

        val root = activity.window.decorView
        // Uses the decor view's laid-out size; a width or height of 0 would make createBitmap
        // throw IllegalArgumentException.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/screen.png")
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${png.absolutePath}")
        printTexts(root)
    }

    /**
     * Depth-first and in child order, so texts print top to bottom as the tree nests them. A view
     * that is not shown ends its whole subtree, and blank texts are skipped.
     */
    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
