/*
 * Backs a four-page picker (apps, files, favorites, recents) whose pages are built on demand by
 * instantiateItem. The files page browses folders through a root shell listing starting at "/"
 * when root access is stored as given, otherwise through java.io.File starting at external
 * storage. currentPath and the breadcrumb bar in directoryNavBar are kept in step: every
 * navigation call sets the path, refreshes the list, then rebuilds or trims the bar. The favorites
 * and recents views are built in initLists from Realm queries at construction and handed out as
 * pages. The companion instance points at the latest adapter until clearLists.
 */
package io.dalsania.sqleditor.picker2

import android.content.Context
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import com.stericson.RootShell.RootShell
import io.dalsania.sqleditor.R
import io.dalsania.sqleditor.R.id as ViewIds
import io.dalsania.sqleditor.activities.MainActivity
import io.dalsania.sqleditor.config.Settings
import io.dalsania.sqleditor.realmobjects.RealmFile
import io.dalsania.sqleditor.utils.AppPreferences
import io.dalsania.sqleditor.utils.LastDirectoryReached
import io.dalsania.sqleditor.utils.RefreshPicker
import io.dalsania.sqleditor.utils.RootFileUtils
import io.dalsania.sqleditor.utils.RootFileUtils.FileEntry
import io.dalsania.sqleditor.utils.SqlEditorUtils
import io.realm.Sort
import java.io.File
import java.text.SimpleDateFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.jetbrains.anko.sdk27.coroutines.onClick

class PickerPagerAdapter(val context: Context) : PagerAdapter() {

    /**
     * These are assigned only when page 1 is instantiated, so navigateTo, navigateUp,
     * refreshFileList or addToNavBar called before that throw
     * UninitializedPropertyAccessException.
     */
    lateinit var directoryListAdapter : FileListAdapter
    lateinit var directoryListView: ConstraintLayout
    lateinit var directoryNavBar: LinearLayout

    lateinit var recentsAdapter : RecentListAdapter
    lateinit var favAdapter : RecentListAdapter

    /**
     * Set only when page 0 is built with root access, so reloadPage(0) does nothing otherwise.
     */
    private var applistView : AppListView? = null
    private var recentsView : RecyclerView? = null
    private var favoritesView : RecyclerView? = null

    /**
     * Root of non-root browsing; the first breadcrumb's text and tag and the path trimming in
     * populateNavBar are derived from it.
     */
    private val externalFilesDir = Environment.getExternalStorageDirectory().absolutePath

    private val directoryItems = ArrayList<FileEntry>()
    /**
     * Absolute path of the folder shown; enterFolder appends to it and navigateUp cuts its last
     * segment.
     */
    var currentPath = ""

    companion object {
        private var instance: PickerPagerAdapter? = null
        fun getInstance() = instance
    }

    /**
     * Property initializers run in declaration order, so initLists runs before titles is assigned
     * and must not read it.
     */
    init {
        initLists()
    }

    /**
     * Order must match the positions handled in instantiateItem: 0 apps, 1 files, 2 favorites, 3
     * recents.
     */
    private val titles = arrayOf(
            context.getString(R.string.apps),
            context.getString(R.string.files),
            context.getString(R.string.favorites),
            context.getString(R.string.recent))

    override fun getCount(): Int {
        return titles.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Only added and returned for a position outside 0 to 3.
        val view = SqlEditorUtils.createRecyclerView(context)
        when (position){
            0 -> {
                val appListView = if(AppPreferences.isRootAccessGiven){
                    val appList = AppListView(context)
                    applistView = appList
                    container.addView(appList)
                    appList.loadApps()
                    appList
                }else{
                    val v = LayoutInflater.from(context).inflate(R.layout.piece_picker_applist_noroot, container, false)
                    val requestRootAccess: Button = v.findViewById(ViewIds.piece_picker_request_root)
                    // The button retries root access; a thrown exception is treated the same as a
                    // refusal.
                    requestRootAccess.onClick {
                        var rootAccessGiven = false
                        try {
                            rootAccessGiven = RootShell.isAccessGiven()
                        }catch (e: Exception){
                            //root not granted
                        }
                        if(!rootAccessGiven) Toast.makeText(context, R.string.root_not_granted, Toast.LENGTH_SHORT).show()
                        // The stored flag is what isRootAccessGiven reads, so it is saved before
                        // the refresh event and the permission fix.
                        AppPreferences.instance.putValue(Settings.rootAccessGiven, rootAccessGiven)
                        MainActivity.instance.onEvent(RefreshPicker(""))
                        if(AppPreferences.isRootAccessGiven){
                            RootFileUtils.setPermissions(context)
                        }
                    }
                    container.addView(v)
                    v
                }
                return appListView
            }

            1 -> {
                val view =  LayoutInflater.from(context).inflate(R.layout.piece_picker_directorylist, container, false) as ConstraintLayout
                directoryListView = view
                directoryNavBar = view.findViewById(ViewIds.piece_picker_directorylist_navbar)
                val llm = LinearLayoutManager(context)
                // A fresh adapter replaces any earlier one each time this page is rebuilt,
                // starting from the shared directoryItems list.
                directoryListAdapter = FileListAdapter(context, null, directoryItems)
                view.findViewById<RecyclerView>(ViewIds.piece_picker_directorylist_recyclerview).layoutManager = llm
                view.findViewById<RecyclerView>(ViewIds.piece_picker_directorylist_recyclerview).adapter = directoryListAdapter
                if(AppPreferences.isRootAccessGiven) navigateTo("/") else navigateTo(Environment.getExternalStorageDirectory().absolutePath)
                container.addView(directoryListView)
                return view
            }

            2 -> {
                // favoritesView is created in initLists during construction, so the non-null
                // assertion holds unless clearLists has nulled nothing here; clearLists only drops
                // the adapter.
                container.addView(favoritesView)
                return favoritesView!!
            }

            3 -> {
                container.addView(recentsView)
                return recentsView!!
            }
        }
        container.addView(view)
        return view
    }

    override fun getPageTitle(position: Int): CharSequence {
        return titles[position]
    }

    /**
     * Only pages 0 and 1 reload; favorites and recents are left to their Realm-backed adapters.
     */
    fun reloadPage(page: Int){
        when(page){
            0 -> {
                applistView?.reload()
            }
            1 -> {
                navigateTo(currentPath)
            }
        }
    }

    fun onShow() {
    }

    fun onHide() {
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    /**
     * Rebuilds the whole breadcrumb bar from the path, unlike enterFolder which appends one crumb.
     */
    fun navigateTo(pathName: String){
        currentPath = pathName
        refreshFileList()
        populateNavBar(pathName)
    }

    /**
     * For example, "/storage/emulated/0" plus "DCIM" becomes "/storage/emulated/0/DCIM", and a
     * single "DCIM" crumb is appended.
     */
    fun enterFolder(folderName: String) {
        currentPath += File.separator + folderName
        refreshFileList()
        addToNavBar(folderName)
    }

    /**
     * Returns false when at most one crumb remains, meaning the start folder; otherwise "/a/b"
     * becomes "/a" and the last crumb is removed.
     */
    fun navigateUp(): Boolean {
        if (directoryNavBar.childCount <= 1) return false
        currentPath = currentPath.substringBeforeLast(File.separator)
        refreshFileList()
        removeNavItems(1)
        return true
    }

    fun refreshFileList() {
        if(AppPreferences.isRootAccessGiven) {
            val progress = directoryListView.findViewById<ProgressBar>(ViewIds.piece_picker_directorylist_progress)
            progress.visibility = View.VISIBLE
            // The path is captured so the listener can tell whether the user navigated away before
            // the shell answered.
            val requestedPath = currentPath
            RootFileUtils.listDirectory(requestedPath, object : RootFileUtils.ShellListener() {
                override fun onListResult(result: ArrayList<FileEntry>) {
                    // A listing of a folder the user has already left is dropped; the newer
                    // request's listing follows.
                    if (requestedPath != currentPath) return
                    directoryListAdapter.setDirectory(currentPath, result)
                    val progress = directoryListView.findViewById<ProgressBar>(ViewIds.piece_picker_directorylist_progress)
                    progress.visibility = View.GONE
                }
            })
        }else{
            // The listing is built on Dispatchers.Default and applied on Main; this branch has no
            // check for a path change while loading.
            GlobalScope.launch(Dispatchers.Main) {
                val progress = directoryListView.findViewById<ProgressBar>(ViewIds.piece_picker_directorylist_progress)
                progress.visibility = View.VISIBLE
                directoryListAdapter.setDirectory(currentPath,async(Dispatchers.Default){loadFileItems()}.await())
                progress.visibility = View.GONE
            }
        }
    }

    /**
     * Reads currentPath at call time; listFiles returns null for an unreadable path or a
     * non-directory, which yields an empty list.
     */
    suspend fun loadFileItems(): ArrayList<FileEntry> {
        val newItems = ArrayList<FileEntry>()
        val files = arrayListOf<File>()
        File(currentPath).listFiles()?.let { files.addAll(it) }
        // The modified text uses the default locale's date-time format.
        val dateformat = SimpleDateFormat.getDateTimeInstance()
        for (file in files) {
            newItems.add(FileEntry(file.isFile, fileName = file.name, modified = dateformat.format(file.lastModified())))
        }
        // Sorted by FileEntry's own ordering.
        newItems.sort()
        return newItems
    }

    /**
     * Signals LastDirectoryReached when already at the start folder, so the caller can handle back
     * itself.
     */
    fun handleBack(){
        val moveSuccessful = navigateUp()
        if (!moveSuccessful) {
            MainActivity.instance.onEvent(LastDirectoryReached(""))
        }
    }

    /**
     * With root, "/data/app" gives rawpath "data/app" and crumbs "/", "data", "app". Without root
     * and externalFilesDir "/storage/emulated/0", "/storage/emulated/0/Download" gives rawpath
     * "Download" and crumbs "0", "Download".
     */
    fun populateNavBar(pathName: String){
        var rawpath = ""
        val splitpath = ArrayList<String>()
        if(AppPreferences.isRootAccessGiven){
            rawpath = if(pathName == File.separator) "" else pathName.substringAfter(File.separator)
            splitpath.add(File.separator)
        }else{
            rawpath = if(pathName == externalFilesDir) "" else pathName.substringAfter("$externalFilesDir${File.separator}")
            splitpath.add(externalFilesDir.substringAfterLast(File.separator))
        }
        if (rawpath.isNotEmpty()) {
            splitpath.addAll(rawpath.split(File.separator))
        }

        directoryNavBar.removeAllViews()
        for (dir in splitpath) {
            // Skips empty segments such as those produced by doubled separators.
            if (dir.isNotEmpty()) {
                addToNavBar(dir)
            }
        }
    }

    /**
     * Each crumb's tag holds its full path, built from the previous crumb's tag. For example, a
     * first tag "/storage/emulated/0" followed by "Download" gives "/storage/emulated/0/Download".
     */
    fun addToNavBar(pathComponent: String){
        val inflater = LayoutInflater.from(context)
        val navPiece = inflater.inflate(R.layout.piece_picker_directorylist_navpiece, directoryNavBar, false) as TextView
        navPiece.text = pathComponent
        val lastChild = directoryNavBar.getChildAt(directoryNavBar.childCount - 1)
        //make tag the correct path
        navPiece.tag = if(AppPreferences.isRootAccessGiven) {
            // The first crumb's tag is the browsing root whatever its text.
            if (lastChild != null) lastChild.tag as String + File.separator + pathComponent else File.separator
        }else{
            if (lastChild != null) lastChild.tag as String + File.separator + pathComponent else externalFilesDir
        }

        // Jumping to a crumb rebuilds the bar from its tag, dropping the crumbs after it.
        navPiece.onClick {
            navigateTo(navPiece.tag as String)
        }
        directoryNavBar.addView(navPiece)
    }

    /**
     * Removes from the end and stops removing once the bar is empty.
     */
    fun removeNavItems(count: Int){
        repeat(count) {
            if (directoryNavBar.childCount > 0) {
                directoryNavBar.removeViewAt(directoryNavBar.childCount - 1)
            }
        }
    }

    /**
     * Views are created once, but adapters are re-created on each call over live Realm queries,
     * newest lastAccessed first.
     */
    fun initLists() {
        instance = this
        if (favoritesView == null) {
            favoritesView = SqlEditorUtils.createRecyclerView(context)
        }

        val favList = MainActivity.currentAppRealm
                .where(RealmFile::class.java)
                .equalTo("isFavorite", true)
                .sort("lastAccessed", Sort.DESCENDING)
                .findAll()

        favAdapter = RecentListAdapter(context, favList, true)
        favoritesView?.adapter = favAdapter

        if (recentsView == null) {
            recentsView = SqlEditorUtils.createRecyclerView(context)
        }

        val recentsList = MainActivity.currentAppRealm
                .where(RealmFile::class.java)
                .equalTo("isRecent", true)
                .sort("lastAccessed", Sort.DESCENDING)
                .findAll()

        recentsAdapter = RecentListAdapter(context, recentsList, false)
        recentsView?.adapter = recentsAdapter
    }

    /**
     * Views are kept, so a later initLists call can attach new adapters to them.
     */
    fun clearLists(){
        recentsView?.adapter = null
        favoritesView?.adapter = null
        instance = null
    }

}
