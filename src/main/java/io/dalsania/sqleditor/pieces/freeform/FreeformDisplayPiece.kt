/*
 * Shows the result of a freeform query for a single row. It inflates the layout, wires the back
 * arrow to a GoBack event and shows rowNumber in the toolbar title. It then has the TableGrid run
 * the query against tableInfo.
 */
package io.dalsania.sqleditor.pieces.freeform

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import io.dalsania.sqleditor.R
import io.dalsania.sqleditor.R.id as ViewIds
import io.dalsania.sqleditor.activities.MainActivity
import io.dalsania.sqleditor.picker.Piece
import io.dalsania.sqleditor.pieces2.TableListAdapter
import io.dalsania.sqleditor.utils.GoBack
import io.dalsania.sqleditor.utils.TableGrid
import org.jetbrains.anko.sdk27.coroutines.onClick

@SuppressLint("ViewConstructor")
class FreeformDisplayPiece(context: Context, container: ViewGroup, tableInfo: TableListAdapter.TableInfo, query: String, rowNumber: Long) : Piece(context) {

    init {
        inflateView(R.layout.piece_freeform_display, container)
        //toolbar
        view.findViewById<ImageView>(ViewIds.toolbar_back).onClick { MainActivity.instance.onEvent(GoBack("placeholder")) }
        view.findViewById<TextView>(ViewIds.toolbar_piece_freeform_display_rownumber).text = context.getString(R.string.tableview_title_rownumber,rowNumber)
        // Custom view mode is set before applyQuery so the grid is already in that mode when it
        // loads the query.
        view.findViewById<TableGrid>(ViewIds.piece_freeform_display_datagrid).inCustomViewMode = true
        view.findViewById<TableGrid>(ViewIds.piece_freeform_display_datagrid).applyQuery(query,true,tableInfo)

    }

}
