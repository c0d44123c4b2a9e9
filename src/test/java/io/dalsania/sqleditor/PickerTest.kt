/*
 * Drives the start screen's picker tabs (Apps, Files, Favorites and Recent) and checks that
 * databases open from each of them, from shared intents and from an app's data folder. Apps are
 * faked with Robolectric's package manager through installApp, and files live in the temp folder
 * or in external storage. Success is judged by MainActivity.currentDbName and by the table names
 * on screen. Several tests restart the activity with pause, stop and destroy, followed by
 * resetStack and start, to check what survives a relaunch, such as recents and the granted
 * permission.
 */
package io.dalsania.sqleditor

import android.Manifest
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.widget.Button
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import io.dalsania.sqleditor.activities.MainActivity
import io.dalsania.sqleditor.config.Settings
import io.dalsania.sqleditor.picker2.AppListView
import io.dalsania.sqleditor.picker2.PickerPagerAdapter
import io.dalsania.sqleditor.utils.AppPreferences
import io.dalsania.sqleditor.utils.BrowseApp
import io.dalsania.sqleditor.utils.AppInfo
import io.dalsania.sqleditor.utils.SqlEditorUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission

class PickerTest : AppTestBase() {

    /**
     * The tab titles in their order.
     */
    private fun tabs() = view<TabLayout>(R.id.piece_applist_sliding_tabs).let { t -> (0 until t.tabCount).map { t.getTabAt(it)!!.text.toString() } }

    @Test
    fun startShowsThePickerTabs() {
        start()
        assertEquals(listOf("Apps", "Files", "Favorites", "Recent"), tabs())
    }

    @Test
    fun storagePermissionIsAskedFirstThenTheScreenGrantsIt() {
        // Without the grant, start itself asks for the permission with the app's request code.
        start(grant = false)
        assertEquals(Settings.permissionRequestCode, shadowOf(activity).lastRequestedPermission.requestCode)
        // The second start, again without the grant, shows the permission screen, whose button
        // asks again.
        controller.pause().stop().destroy()
        resetStack()
        start(grant = false)
        click(view<Button>(R.id.piece_permissions_button))
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Robolectric does not answer a permission request by itself, so the grant and the result
        // are delivered by hand; afterwards the four tabs show and the preference is saved.
        activity.onRequestPermissionsResult(Settings.permissionRequestCode, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(4, tabs().size)
        assertTrue(AppPreferences.instance.getBoolean(Settings.writePermissions, false))
    }

    /**
     * Registers a fake app with a label, a data folder and a plain colour icon.
     */
    private fun installApp(name: String, pkg: String, dataDir: String) {
        val info = PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                nonLocalizedLabel = name
                this.dataDir = dataDir
            }
        }
        shadowOf(app.packageManager).installPackage(info)
        shadowOf(app.packageManager).setApplicationIcon(pkg, android.graphics.drawable.ColorDrawable(0xFF00AA00.toInt()))
    }

    @Test
    fun appsTabListsInstalledAppsAndFilters() {
        installApp("Notes", "com.example.notes", temp.newFolder("notes").path)
        installApp("Weather", "com.example.weather", temp.newFolder("weather").path)
        start()
        assertTrue(texts().contains("Request root access"))
        // This machine runs as root, so the shell grants the request
        click(activity.findViewById(R.id.piece_picker_request_root))
        // Once loaded, the list holds a SearchView first and the RecyclerView second, which the
        // next lines rely on.
        waitFor { findAppList()?.getChildAt(0) is SearchView }
        val list = findAppList()!!
        val recycler = list.getChildAt(1) as RecyclerView
        row(recycler, "Notes")
        row(recycler, "Weather")
        (list.getChildAt(0) as SearchView).setQuery("weat", false)
        // The lowercase query matches the capitalised label, and only that app remains.
        assertEquals(1, recycler.adapter!!.itemCount)
        row(recycler, "Weather")
    }

    /**
     * Null until the pager has created the apps page.
     */
    private fun findAppList(): AppListView? {
        val pager = view<ViewPager>(R.id.piece_applist_viewpager)
        return (0 until pager.childCount).map { pager.getChildAt(it) }.filterIsInstance<AppListView>().firstOrNull()
    }

    @Test
    fun appViewListsDatabasesAndACardOpensOne() {
        // The database is made in the temp root, then copied into the fake app's databases folder,
        // where the app view should find it.
        val data = temp.newFolder("notesdata")
        File(data, "databases").mkdirs()
        makeDb("notes.db", "create table note(id integer primary key, body text)")
        File(temp.root, "notes.db").copyTo(File(data, "databases/notes.db"))
        installApp("Notes", "com.example.notes", data.path)
        start(root = true)
        // Opens the app view through the event directly instead of through the app list.
        activity.onEvent(BrowseApp(AppInfo("Notes", "com.example.notes")))
        idle()
        assertTrue(texts().contains("Databases found: 1"))
        val card = view<android.widget.LinearLayout>(R.id.piece_appview_realmlist).getChildAt(0)
        // A long press only offers the favourite; lifting the finger opens nothing
        longPress(card)
        // Declining the favourite dialog leaves the view showing the same count.
        dialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(texts().contains("Databases found: 1"))
        click(card)
        // A normal click opens the copied file, and the table list then shows its table.
        assertEquals(File(data, "databases/notes.db").path, MainActivity.currentDbName)
        assertTrue(texts().contains("note"))
    }

    @Test
    fun withoutRootTheAppViewOffersBrowsingAndAGoneAppSaysSoOnce() {
        installApp("Notes", "com.example.notes", temp.newFolder("notes").path)
        start()
        activity.onEvent(BrowseApp(AppInfo("Notes", "com.example.notes")))
        idle()
        // Without root the app view reports zero databases and hides its progress indicator.
        assertTrue(texts().contains("Databases found: 0"))
        assertEquals(android.view.View.GONE, view<android.view.View>(R.id.piece_appview_progress).visibility)
        // The package is removed before the browse button is tapped, and exactly one toast must
        // follow.
        shadowOf(app.packageManager).deletePackage("com.example.notes")
        ShadowToast.reset()
        click(view<Button>(R.id.piece_appview_browse_manual))
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun filesTabBrowsesFoldersAndOpensADatabase() {
        // The Files tab browses external storage, so the fixture folder is created there.
        val storage = Environment.getExternalStorageDirectory()
        File(storage, "backup").mkdirs()
        makeDbAt(File(storage, "backup/app.db"), "create table items(id integer primary key)")
        start()
        val pager = view<ViewPager>(R.id.piece_applist_viewpager)
        // Page 1 is the Files tab.
        pager.currentItem = 1
        val files = activity.findViewById<RecyclerView>(R.id.piece_picker_directorylist_recyclerview)
        // The listing fills in asynchronously, so each step waits for the rows instead of
        // asserting at once.
        waitFor { files.adapter!!.itemCount > 0 }
        click(row(files, "backup"))
        waitFor { runCatching { row(files, "app.db") }.isSuccess }
        // Back from the folder returns to the parent listing, which is checked by opening the
        // folder again.
        activity.onBackPressed()
        waitFor { runCatching { row(files, "backup") }.isSuccess }
        click(row(files, "backup"))
        waitFor { runCatching { row(files, "app.db") }.isSuccess }
        click(row(files, "app.db"))
        assertEquals(File(storage, "backup/app.db").path, MainActivity.currentDbName)
        assertTrue(texts().contains("items"))
        // With root, back from a folder just below the root lists the root
        activity.onBackPressed()
        // The host's /tmp and /etc are used here, so this part relies on the real file system of
        // the machine running it.
        AppPreferences.instance.putValue(Settings.rootAccessGiven, true)
        PickerPagerAdapter.getInstance()!!.navigateTo("/tmp")
        activity.onBackPressed()
        waitFor { runCatching { row(files, "etc") }.isSuccess }
        assertEquals(listOf("/"), texts(view(R.id.piece_picker_directorylist_navbar)))
    }

    @Test
    fun aFileThatIsNotADatabaseShowsAnErrorAndStaysOnThePicker() {
        val notes = File(temp.root, "notes.txt").apply { writeText("not a database, just text that is long enough to be read") }
        start()
        openDb(notes.path)
        // Only the start of the message is compared, because the toast ends with the exception
        // message.
        assertTrue(toast()!!.startsWith(app.getString(R.string.open_database_failed, "").trim()))
        assertEquals(4, tabs().size)
        assertEquals("", MainActivity.currentDbName)
        // The text is still there, so the failed open neither deleted nor rewrote the file.
        assertTrue(notes.readText().startsWith("not a database"))
    }

    @Test
    fun recentsListOpenedFilesAndFavoritesComeAndGo() {
        val path = shopDb()
        installApp("Notes", "com.example.notes", temp.newFolder("notes").path)
        start()
        openDb(makeDb("old.db", "create table t(v)"))
        activity.onBackPressed()
        // The short sleeps give each open a later timestamp, so the order of recents is fixed.
        Thread.sleep(5)
        // This open carries a package name, which ties its recent entry to the fake app.
        SqlEditorUtils.openSqlFile(activity, makeDb("notes.db", "create table n(v)"), "com.example.notes")
        activity.onBackPressed()
        Thread.sleep(5)
        openDb(path)
        activity.onBackPressed()
        // The next start drops the entry of an uninstalled app
        shadowOf(app.packageManager).deletePackage("com.example.notes")
        controller.pause().stop().destroy()
        resetStack()
        start()
        val adapter = PickerPagerAdapter.getInstance()!!
        // Three files were opened, but only two entries remain after the app was removed, and the
        // newest, shop.db, comes first.
        assertEquals(2, adapter.recentsAdapter.itemCount)
        val recents = page(adapter.recentsAdapter)
        assertTrue(row(recents, "shop.db") === recents.getChildAt(0) && row(recents, "old.db") === recents.getChildAt(1))
        // Favouriting from Recent adds it to Favorites; removing it there leaves both recent
        // entries in place.
        longPressAndConfirm(adapter.recentsAdapter, "shop.db")
        assertEquals(1, adapter.favAdapter.itemCount)
        longPressAndConfirm(adapter.favAdapter, "shop.db")
        assertEquals(0, adapter.favAdapter.itemCount)
        assertEquals(2, adapter.recentsAdapter.itemCount)
    }

    /**
     * The pager page whose RecyclerView uses the given adapter.
     */
    private fun page(adapter: RecyclerView.Adapter<*>): RecyclerView {
        val pager = view<ViewPager>(R.id.piece_applist_viewpager)
        return (0 until pager.childCount).map { pager.getChildAt(it) }.filterIsInstance<RecyclerView>().first { it.adapter === adapter }
    }

    private fun longPressAndConfirm(adapter: RecyclerView.Adapter<*>, text: String) {
        longPress(row(page(adapter), text))
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        // The long press opened nothing: the picker is still the screen
        assertEquals(4, tabs().size)
    }

    @Test
    fun aSharedFileOpensAndAShareWithoutOneSaysSo() {
        val path = shopDb()
        val uri = Uri.fromFile(File(path))
        // A send intent that carries the file as a clip URI opens it during start.
        start(Intent(Intent.ACTION_SEND).setType("application/octet-stream").apply { clipData = ClipData.newRawUri("", uri) })
        assertEquals(path, MainActivity.currentDbName)
        assertTrue(texts().containsAll(listOf("customers", "orders")))
        // Plain text with no file, and a send with neither clip nor data, both give the no-file
        // toast.
        controller.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").apply { clipData = ClipData.newPlainText("", "hello") })
        assertEquals(app.getString(R.string.share_intent_no_file), toast())
        controller.newIntent(Intent(Intent.ACTION_SEND).setType("application/octet-stream"))
        assertEquals(app.getString(R.string.share_intent_no_file), toast())
        val other = makeDb("other.db", "create table things(v)")
        // A file given as the intent's data URI also opens and replaces the open database.
        controller.newIntent(Intent(Intent.ACTION_SEND).setDataAndType(Uri.fromFile(File(other)), "application/octet-stream"))
        idle()
        assertEquals(other, MainActivity.currentDbName)
        assertTrue(texts().contains("things"))
    }

    @Test
    fun billingLeavesTheUpgradeUnpaid() {
        start()
        // The default is true, so a false result shows that the flag was stored as false, not
        // merely absent.
        assertFalse(AppPreferences.instance.getBoolean(Settings.upgradeValid, true))
        menu(R.id.toolbar_piece_picker, R.id.menu_settings)
        // The settings screen hides the upgrade tick while the upgrade is unpaid.
        assertEquals(android.view.View.GONE, view<android.view.View>(R.id.piece_settings_upgrade_tick).visibility)
    }

    @Test
    fun withRootOpeningAFileOpensItsPermissionsAndStoppingRestrictsThem() {
        val path = shopDb()
        start(root = true)
        openDb(path)
        // Opening with root leaves the file readable by others, and stopping the activity takes
        // that away again.
        assertTrue(Files.getPosixFilePermissions(File(path).toPath()).contains(PosixFilePermission.OTHERS_READ))
        controller.pause().stop()
        assertFalse(Files.getPosixFilePermissions(File(path).toPath()).contains(PosixFilePermission.OTHERS_READ))
    }
}
