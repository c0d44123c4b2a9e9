/*
 * Base class for the Robolectric tests. Each test starts MainActivity through start(), drives it
 * with clicks, menu actions, touches and dialog buttons, and then checks the screen through
 * texts() or toast(), or checks the open database directly through query(). MainActivity keeps its
 * screen stack and open database in static state, so resetStack runs before each test and closeDb
 * after it. A test that restarts the activity calls resetStack itself between the two starts.
 * Every interaction helper runs the main looper afterwards, so posted work is done before the next
 * assertion.
 */
package io.dalsania.sqleditor

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import io.dalsania.sqleditor.activities.MainActivity
import io.dalsania.sqleditor.config.Settings
import io.dalsania.sqleditor.picker.Piece
import io.dalsania.sqleditor.utils.AppPreferences
import io.dalsania.sqleditor.utils.SqlEditorUtils
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Starts the app as Robolectric hosts it and reaches its screens the way a user does. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {

    /**
     * A fresh folder for each test, removed afterwards; makeDb creates its files here.
     */
    @get:Rule
    val temp = TemporaryFolder()

    lateinit var controller: ActivityController<MainActivity>
    /**
     * Valid only after start() has set controller.
     */
    val activity: MainActivity get() = controller.get()
    val app get() = RuntimeEnvironment.getApplication()

    /**
     * currentDbName is cleared as well because closeDb uses a non-empty name to decide whether a
     * database was opened.
     */
    @Before
    fun resetStack() {
        // MainActivity keeps its piece stack in its companion, which outlives one test
        MainActivity::class.java.getDeclaredField("pieceStack").apply { isAccessible = true }.set(null, ArrayList<Piece>())
        MainActivity::class.java.getDeclaredField("currentPiece").apply { isAccessible = true }.set(null, null)
        MainActivity.currentDbName = ""
    }

    @After
    fun closeDb() {
        // An empty name means no database was opened during this test, since resetStack cleared it
        // beforehand.
        if (MainActivity.currentDbName.isNotEmpty()) MainActivity.currentSqlDb.close()
    }

    /**
     * grant = false lets a test reach the permission request screen. root sets the root preference
     * before the activity is built, so the setting is in place when the activity is created.
     */
    fun start(intent: Intent? = null, grant: Boolean = true, root: Boolean = false): MainActivity {
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (root) {
            // The root probes need Realm, which MyApplication has set up by now
            AppPreferences.instance.putValue(Settings.rootAccessGiven, true)
        }
        // setup() runs create, start and resume; idle then lets the first screen finish its posted
        // work.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle()
        return activity
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds (work on other threads included). */
    fun waitFor(condition: () -> Boolean) {
        // Ten seconds of real time, with a 10 ms sleep between rounds so work on other threads can
        // post its results.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in time")
            Thread.sleep(10)
        }
    }

    fun <T : View> view(id: Int): T = activity.findViewById<T>(id)

    fun click(view: View) {
        view.performClick()
        idle()
    }

    fun menu(toolbarId: Int, itemId: Int) {
        view<Toolbar>(toolbarId).menu.performIdentifierAction(itemId, 0)
        idle()
    }

    /**
     * ShadowAlertDialog tracks the latest dialog shown, so when two dialogs appear in a row this
     * returns the second.
     */
    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    fun dialogButton(which: Int) {
        dialog().getButton(which).performClick()
        idle()
    }

    /**
     * Null when no toast has been shown.
     */
    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /**
     * Depth-first text of every visible TextView under root, buttons included; a hidden view hides
     * its whole subtree, so text in GONE or INVISIBLE parts is left out.
     */
    fun texts(root: View = activity.window.decorView): List<String> {
        val found = ArrayList<String>()
        if (root.visibility == View.VISIBLE) {
            if (root is TextView) found.add(root.text.toString())
            if (root is ViewGroup) for (i in 0 until root.childCount) found.addAll(texts(root.getChildAt(i)))
        }
        return found
    }

    /** The row of a laid-out RecyclerView that shows the text. */
    fun row(recycler: RecyclerView, text: String): View {
        // Robolectric does not lay views out by itself, so the list is measured and laid out at
        // 480 by 2000 pixels to create its row views; a row beyond that height cannot be found.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 480, 2000)
        for (i in 0 until recycler.childCount) {
            if (texts(recycler.getChildAt(i)).contains(text)) return recycler.getChildAt(i)
        }
        throw AssertionError("no row shows $text: ${texts(recycler)}")
    }

    /**
     * Returns the absolute path of the new file in the temp folder.
     */
    fun makeDb(name: String, vararg statements: String): String = makeDbAt(File(temp.root, name), *statements)

    fun makeDbAt(file: File, vararg statements: String): String {
        // Runs each statement in order on a new or existing file, then closes it, so the app later
        // opens the file fresh.
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.CREATE_IF_NECESSARY or SQLiteDatabase.NO_LOCALIZED_COLLATORS).use { db -> statements.forEach { db.execSQL(it) } }
        return file.absolutePath
    }

    /**
     * Customers have an AUTOINCREMENT key and a UNIQUE email column, orders have a plain integer
     * key, and tags is WITHOUT ROWID, keyed by a varchar, with DATETIME and NUMERIC columns that
     * both get TEXT affinity.
     */
    fun shopDb() = makeDb("shop.db",
            "create table customers(id integer primary key autoincrement, name text not null, email text unique)",
            "create table orders(id integer primary key, customer integer, total real, note text)",
            "insert into customers(name, email) values ('Ada', 'ada@example.com'), ('Bob', 'bob@example.com')",
            "insert into orders values (1, 1, 9.5, 'first'), (2, 2, 3.25, null), (3, 1, 12.5, 'third')",
            "create table tags(name varchar(40) primary key, uses INT, since DATETIME, score NUMERIC) without rowid",
            "insert into tags values ('b', 2, '2021-06-01 08:00', 1.5), ('a', 5, '2020-01-01 10:00', null)")

    /**
     * Opens with no package name. Without root this opens at once, so after idle either the table
     * list is on screen or an error toast was shown.
     */
    fun openDb(path: String) {
        SqlEditorUtils.openSqlFile(activity, path, null)
        idle()
    }

    /** Holds a touch past the long-press timeout, then lifts it, as a finger does. */
    fun longPress(view: View, x: Float = 10f, y: Float = 10f) {
        // One timestamp is the down time of both events, so they form a single gesture.
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        // Advancing the looper clock by a second lets the long-press callback fire while the
        // finger is still down; the real sleep adds wall-clock time between the two events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Thread.sleep(250)
        view.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    /**
     * A 10 ms gesture, far below the long-press timeout, so it counts as a tap.
     */
    fun tap(view: View, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    /**
     * Reads through the handle the app has open, so a test sees what the app wrote. Each row
     * becomes its values joined with |, with NULL shown as null; a row (2, 'x', NULL) gives
     * 2|x|null.
     */
    fun query(sql: String): List<String> = MainActivity.currentSqlDb.rawQuery(sql, null).use { c ->
        val rows = ArrayList<String>()
        while (c.moveToNext()) rows.add((0 until c.columnCount).joinToString("|") { c.getString(it) ?: "null" })
        rows
    }
}
