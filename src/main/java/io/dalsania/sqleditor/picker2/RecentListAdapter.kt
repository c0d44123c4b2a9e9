package io.dalsania.sqleditor.picker2

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.dalsania.sqleditor.R
import io.dalsania.sqleditor.R.id as ViewIds
import io.dalsania.sqleditor.activities.MainActivity
import io.dalsania.sqleditor.realmobjects.RealmFile
import io.dalsania.sqleditor.utils.SqlEditorUtils
import io.realm.RealmRecyclerViewAdapter
import io.realm.RealmResults
import io.realm.Realm
import java.io.File
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.sdk27.coroutines.onLongClick

/**
 * Rows are read from files, and the true flag lets the Realm adapter refresh the list when the
 * data changes.
 */
class RecentListAdapter(val context: Context, private val files: RealmResults<RealmFile>, val showPath: Boolean)
    : RealmRecyclerViewAdapter<RealmFile, RecentListAdapter.RecentViewHolder>(files, true) {


    inner class RecentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecentViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.piece_picker_recents_recyclerview_row, parent, false)
            return RecentViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: RecentViewHolder, position: Int) {

            val recentFileData = files[position]
            // A null title marks a recent that is not tied to an app. A non-null title is used as
            // a package name.
            val packageName = recentFileData?.readTitle()

            if (packageName != null) {

                // If recent is app specific, show the app's name and icon. If the app can't be found,
                //  assume it's uninstalled and remove the recent
                val appInfo : ApplicationInfo
                // getApplicationInfo throws when the package is not installed. That case leads to
                // the removal below.
                try {
                     appInfo = context.packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
                } catch (e: Exception) {
                    MainActivity.currentAppRealm.executeTransaction(RecentDeleteTransaction(recentFileData))
                    // The rest of the binding is skipped because this entry is being removed; the
                    // Realm adapter redraws the list once the change is delivered.
                    return
                }

                holder.itemView?.findViewById<TextView>(ViewIds.piece_picker_recents_recyclerview_appname)?.text = context.packageManager.getApplicationLabel(appInfo)
                holder.itemView?.findViewById<ImageView>(ViewIds.piece_picker_recents_recyclerview_icon)?.setImageDrawable(context.packageManager.getApplicationIcon(packageName))

            } else {

                // If recent is not app specific, just show realm location and blank icon
                holder.itemView?.findViewById<TextView>(ViewIds.piece_picker_recents_recyclerview_appname)?.text = recentFileData?.requireRealmPath()
                holder.itemView?.findViewById<ImageView>(ViewIds.piece_picker_recents_recyclerview_icon)?.setImageResource(R.drawable.recents_placeholder)

            }

            // Shows only the file name, for example "/data/files/default.realm" gives
            // "default.realm". A path with no separator is shown whole.
            holder.itemView?.findViewById<TextView>(ViewIds.piece_picker_recents_recyclerview_realmname)?.text = recentFileData?.requireRealmPath()?.substringAfterLast(File.separatorChar)

            // Listeners are set again on every bind, so a recycled view never keeps the previous
            // row's handler.
            holder.itemView?.onClick {
                // A missing path is passed on as an empty string rather than null.
                val path = recentFileData?.requireRealmPath() ?: ""
                SqlEditorUtils.openSqlFile(context, path, recentFileData?.readTitle())
            }

            holder.itemView?.onLongClick(returnValue = true) {
                val path = recentFileData?.requireRealmPath() ?: ""
                // Without showPath the long press offers to add a favourite. With it, the long
                // press offers to delete one.
                if (!showPath) {
                    SqlEditorUtils.showFavoriteDialog(context, path, recentFileData?.readTitle())
                } else {
                    SqlEditorUtils.showDeleteFavoriteDialog(context, path)
                }
            }

        }

        override fun getItemCount(): Int {
            return files.size
        }


    /**
     * A null recent does nothing.
     */
    private class RecentDeleteTransaction(private val recent: RealmFile?) : Realm.Transaction {
        override fun execute(realm: Realm) {
                recent?.removeRecent()
            }

    }

}
