/*
 * Builds the table list screen once, at construction, inside the given container. The tables go to
 * a TableListAdapter shown in a vertical, divided RecyclerView. The back icon and the toolbar menu
 * items do no work here: each only sends an event object to MainActivity.instance. The toolbar
 * shows the current database's file name, and tapping it opens a dialog with the full path and a
 * way to open its folder.
 */
package io.dalsania.sqleditor.pieces2

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.dalsania.sqleditor.R
import io.dalsania.sqleditor.R.id.piece_objectlist_recyclerview
import io.dalsania.sqleditor.R.id.toolbar_back
import io.dalsania.sqleditor.R.id.toolbar_piece_objectlist
import io.dalsania.sqleditor.R.id.toolbar_piece_objectlist_dblocation
import io.dalsania.sqleditor.R.id.toolbar_piece_objectlist_dbname
import io.dalsania.sqleditor.activities.MainActivity
import io.dalsania.sqleditor.picker.Piece
import io.dalsania.sqleditor.utils.GoBack
import io.dalsania.sqleditor.utils.OpenFilter
import io.dalsania.sqleditor.utils.OpenFreeformInput
import io.dalsania.sqleditor.utils.OpenSettings
import org.jetbrains.anko.alert
import org.jetbrains.anko.sdk27.coroutines.onClick
import java.io.File

/**
 * Table list screen; toolbar and back actions are forwarded as events to
 * MainActivity.instance rather than handled here.
 */
class TableListPiece(context : Context, container: ViewGroup, tableList: List<TableListAdapter.TableInfo>) :
    Piece(context) {

    init {

        // Comes first because every lookup below searches view for ids from this layout.
        inflateView(R.layout.piece_objectlist, container)

        // Set adapter for the Recycler View
        val adapter = TableListAdapter(context, tableList)
        val layoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(piece_objectlist_recyclerview).adapter = adapter
        view.findViewById<RecyclerView>(piece_objectlist_recyclerview).layoutManager =
            layoutManager
        val itemDecoration =
            DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        view.findViewById<RecyclerView>(piece_objectlist_recyclerview).addItemDecoration(
            itemDecoration
        )

        // Top Left Icon
        view.findViewById<ImageView>(toolbar_back).onClick {
            MainActivity.instance.onEvent(GoBack("placeholder"))
        }

        view.findViewById<Toolbar>(toolbar_piece_objectlist).inflateMenu(R.menu.toolbar_objectlist_piece)
        view.findViewById<Toolbar>(toolbar_piece_objectlist).setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.menu_objectlist_freeform -> {
                    MainActivity.instance.onEvent(OpenFreeformInput(""))
                }
                R.id.menu_objectlist_search -> {
                    // Wraps tableList in a new ArrayList, so the filter event gets a mutable list
                    // of its own rather than the constructor's read-only List.
                    MainActivity.instance.onEvent(OpenFilter(ArrayList(tableList), true))
                }
                R.id.menu_settings -> {
                    MainActivity.instance.onEvent(OpenSettings("ss"))
                }
            }
            // Returning true for any item id, matched or not, marks the click as consumed.
            true
        }

        // Location of Database
        view.findViewById<TextView>(toolbar_piece_objectlist_dbname).text = MainActivity.currentDbName.substringAfterLast(File.separator)
        view.findViewById<LinearLayout>(toolbar_piece_objectlist_dblocation).onClick {
            context.alert {
                this.title = context.getString(R.string.objectlist_location)
                this.message = MainActivity.currentDbName
                this.positiveButton("Close") {}
                this.negativeButton("Open Folder") {

                    // Drops the file name, so "/sdcard/db/app.db" becomes "/sdcard/db"; the Uri is
                    // parsed from a bare path with no scheme.
                    val folderUri = Uri.parse(MainActivity.currentDbName.substringBeforeLast(File.separator))
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(folderUri, "resource/folder")
                    // Starts the activity only when some app resolves this intent; otherwise the
                    // button just closes the dialog, and startActivity never throws for a missing
                    // handler.
                    if (intent.resolveActivityInfo(context.packageManager, 0) != null) {
                        ContextCompat.startActivity(context, intent, null)
                    }
                }
            }.show()
        }


    }

    /**
     * Nothing is released when hidden; the listeners and adapter stay attached to the view.
     */
    override fun onHide() {

    }
}
