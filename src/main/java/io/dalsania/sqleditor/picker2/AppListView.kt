/*
 * Builds a vertical view listing installed apps: it first shows a loading screen with a running
 * counter, then resolves each app's label off the main thread and replaces the loading screen with
 * a search box above a recycler list. setupLoadingScreen takes a snapshot of installed apps into
 * infoList and inflates loadingText. loadApps reads both, so it must run after setupLoadingScreen.
 * appList keeps every loaded entry in sorted order. filterList is rebuilt on each query change and
 * given to the adapter in place of appList.
 */
package io.dalsania.sqleditor.picker2

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager
import io.dalsania.sqleditor.R
import io.dalsania.sqleditor.activities.MainActivity
import io.dalsania.sqleditor.utils.AppInfo
import io.dalsania.sqleditor.utils.ClearFocus
import io.dalsania.sqleditor.utils.SqlEditorUtils
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

@Suppress("DEPRECATION")
@SuppressLint("ViewConstructor")
class AppListView(context: Context) : LinearLayout(context) {

    /**
     * Filled only by loadApps, sorted by label once all labels are in; the adapter is pointed back
     * at it whenever the query is empty.
     */
    val appList = ArrayList<AppInfo>()
    /**
     * Cleared at the start of each load and on every query change, then refilled from appList with
     * the entries that match.
     */
    val filterList = ArrayList<AppInfo>()

    lateinit var loadingScreen: ConstraintLayout
    lateinit var loadingText: TextView
    /**
     * A snapshot: apps installed after it is taken appear only after setupLoadingScreen runs
     * again.
     */
    lateinit var infoList: List<ApplicationInfo>
    private var loadJob: Job? = null

    /**
     * Only the loading screen is shown here; nothing is listed until loadApps is called.
     */
    init {
        setupLoadingScreen()
    }

    /**
     * The snapshot and loading screen are rebuilt first, so loadApps counts and lists the current
     * set of apps.
     */
    fun reload() {

        setupLoadingScreen()
        loadApps()
    }

    fun setupLoadingScreen() {
        infoList = context.packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
        layoutParams = ViewPager.LayoutParams()
        orientation = VERTICAL
        // Drops any search box and list from an earlier load so the loading screen stands alone.
        removeAllViews()
        loadingScreen = LayoutInflater.from(context).inflate(R.layout.piece_picker_loading, this, false) as ConstraintLayout
        loadingText = loadingScreen.findViewById(R.id.piece_applist_loading_text)
        loadingText.text = context.getString(R.string.loading, 0, infoList.size)
        addView(loadingScreen)
    }

    fun loadApps() {
        appList.clear()
        filterList.clear()
        // Runs on Main because it updates loadingText and the view tree; only the label lookups
        // move to Default. A load still running is cancelled, so it adds nothing to the new one.
        loadJob?.cancel()
        loadJob = GlobalScope.launch(Dispatchers.Main) {
            val packageManager = context.packageManager
            // labels are resolved in parallel, then collected in order to update the progress text
            val deferredList = infoList.map { info ->
                async(Dispatchers.Default) {
                    createAppEntry(packageManager, info)
                }
            }
            // Awaiting in list order keeps appList in infoList order even though tasks finish out
            // of order; with 40 apps the label reads 3 of 40 after the third await.
            deferredList.forEachIndexed { i, deferred ->
                appList.add(deferred.await())
                val displayCount = i + 1
                loadingText.text = context.getString(R.string.loading, displayCount, infoList.size)
            }

            // Uses AppLabelComparator, so entries with null names come first.
            appList.sortWith(AppLabelComparator)
            val view = SqlEditorUtils.createRecyclerView(context)
            val adapter = AppListAdapter(context, appList)
            view.adapter = adapter
            val searchView = SearchView(context)
            searchView.setIconifiedByDefault(false)
            searchView.imeOptions = EditorInfo.IME_ACTION_SEARCH
            searchView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            // The SearchView's inner text field is looked up so the IME search key can be handled
            // on it directly.
            val searchText = searchView.findViewById<EditText>(R.id.search_src_text)
            searchText.setOnEditorActionListener(object :TextView.OnEditorActionListener{
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    return when(actionId){
                        EditorInfo.IME_ACTION_SEARCH->{
                            MainActivity.instance.onEvent(ClearFocus("placeholder"))
                            true
                        }
                        else->false
                    }
                }
            })
            searchView.setOnQueryTextListener(object  : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    MainActivity.instance.onEvent(ClearFocus(""))
                    return true
                }

                override fun onQueryTextChange(str: String?): Boolean {
                    filterList.clear()
                    // Jumps back to the top on every change so a shorter filtered list is not
                    // shown scrolled past its end.
                    try{ view.scrollToPosition(0) }catch(e : Throwable){ Log.d("Error, ",e.message)}
                    if(str == null || str.isEmpty()){
                        adapter.setAppList(appList)
                        return true
                    }
                    else {
                        appList.forEach{
                            // Case-insensitive substring match, so "sql" matches "MySQL"; entries
                            // with a null appName never match.
                            if (it.appName?.contains(str, true) == true){
                                filterList.add(it)
                            }
                        }
                        adapter.setAppList(filterList)
                        return true
                    }
                }
            })
            // Replaces the loading screen with the search box on top and the list below it.
            removeAllViews()
            addView(searchView)
            addView(view)
        }
    }

    /**
     * Has no suspension point; it runs on Dispatchers.Default only because loadApps calls it
     * inside async.
     */
    suspend fun createAppEntry(manager: PackageManager, info: ApplicationInfo): AppInfo{
        return AppInfo(manager.getApplicationLabel(info).toString(), info.packageName)
    }

    // entries without a label sort first
    private object AppLabelComparator : Comparator<AppInfo> {
        /**
         * Non-null names use String.compareTo, which is case-sensitive, so "Zebra" sorts before
         * "apple".
         */
        override fun compare(a1: AppInfo, a2: AppInfo): Int {
            val s1 = a1.appName
            val s2 = a2.appName

            return when{
                s1 == null && s2 == null->0
                s1 == null->-1
                s2 == null->1
                else->s1.compareTo(s2)
            }
        }
    }
}
