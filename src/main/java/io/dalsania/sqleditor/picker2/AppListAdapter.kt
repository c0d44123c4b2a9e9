/*
 * Shows a list of AppInfo entries in a RecyclerView, one inflated row per entry with the app name,
 * package name and icon. Tapping a row that has a package name sends a BrowseApp event to
 * MainActivity.instance. setAppList swaps the whole backing list and redraws every row.
 */
package io.dalsania.sqleditor.picker2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.dalsania.sqleditor.R
import io.dalsania.sqleditor.activities.MainActivity
import io.dalsania.sqleditor.utils.AppInfo
import io.dalsania.sqleditor.utils.BrowseApp
import io.dalsania.sqleditor.utils.SqlEditorUtils
import org.jetbrains.anko.sdk27.coroutines.onClick

class AppListAdapter(private val context: Context, private var appList: List<AppInfo>) : RecyclerView.Adapter<AppListAdapter.ViewHolder>()
{

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder
    {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.piece_picker_applist_recyclerview_row, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int)
    {
        // position always lies in 0 until getItemCount(), that is appList.size, so this index
        // stays in range.
        val appInfo: AppInfo = appList[position]
        holder.itemView?.findViewById<TextView?>(R.id.piece_applist_recyclerview_row_appname)?.text = appInfo.appName
        holder.itemView?.findViewById<TextView?>(R.id.piece_applist_recyclerview_row_packagename)?.text = appInfo.packageName

        // Show app icon if it exists, ignoring lookup errors; a failed lookup leaves no icon
        holder.itemView?.findViewById<ImageView?>(R.id.piece_applist_recyclerview_row_image)?.setImageDrawable(null)
        // The icon is cleared just above before the lookup because holders are recycled, and
        // without that a row could keep the previous app's icon.
        SqlEditorUtils.silentErrors("") {
            holder.itemView?.findViewById<ImageView?>(R.id.piece_applist_recyclerview_row_image)?.setImageDrawable(context.packageManager.getApplicationIcon(appInfo.packageName))
        }

        // Browse to the app on click
        if (appInfo.packageName != null) {
            holder.itemView?.onClick {
                MainActivity.instance.onEvent(BrowseApp(appInfo))
            }
        } else {
            // Recycled rows may still carry an earlier app's click handler, so rows with a null
            // package name must drop it here.
            holder.itemView?.setOnClickListener(null)
        }
    }

    override fun getItemCount(): Int
    {
        return appList.size
    }

    fun setAppList(newList: List<AppInfo>)
    {
        appList = newList
        // Nothing is diffed, so every visible row is rebound even if most entries are unchanged.
        notifyDataSetChanged()
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
