/*
 * Shows the rows of one table in a TableGrid, with a main toolbar and a second toolbar for row
 * selection that take turns being visible. The constructor inflates the layout, then setupGrid
 * builds the default query and, in a coroutine on the main dispatcher, wires the grid's listeners
 * and runs either initialQuery or that default query, and then initialSetup attaches the toolbar
 * handlers. The grid's long-click listener shows the selection toolbar and swaps its menu by
 * selection count, while exitLongClickMode shows the main toolbar again. The remaining methods
 * hand reloads, query changes and lifecycle events on to the grid.
 */
package io.dalsania.sqleditor.pieces3

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import io.dalsania.sqleditor.R
import io.dalsania.sqleditor.R.id as ViewIds
import io.dalsania.sqleditor.activities.MainActivity
import io.dalsania.sqleditor.editobject.EditObjectAdapter
import io.dalsania.sqleditor.filter.FilterPiece
import io.dalsania.sqleditor.picker.Piece
import io.dalsania.sqleditor.pieces2.TableListAdapter
import io.dalsania.sqleditor.utils.GoBack
import io.dalsania.sqleditor.utils.OpenEditObject
import io.dalsania.sqleditor.utils.OpenFilter
import io.dalsania.sqleditor.utils.OpenSettings
import io.dalsania.sqleditor.utils.TableGrid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.alert
import org.jetbrains.anko.sdk27.coroutines.onClick

class TableViewPiece(context: Context,
                     container: ViewGroup,
                     val tableInfo: TableListAdapter.TableInfo,
                     val initialQuery: String?=null,
                     val columnMap: HashMap<Int, String>?=null,
                     val filters: ArrayList<FilterPiece.FilterObject?>?=null) : Piece(context) {

    /**
     * inflateView must run first because both setup methods look up views through view; Kotlin
     * runs this block before the initializers of the properties declared below it.
     */
    init {
        inflateView(R.layout.piece_tableview, container)
        setupGrid()
        initialSetup()
    }

    /**
     * Set only by setupGrid; being lateinit, reading it before then throws.
     */
    lateinit var query: String
    var filterPiece: FilterPiece? = null
    /**
     * True from onLongClickModeStart until exitLongClickMode.
     */
    var longClickActive = false
    /**
     * Marks that the next count above one must load the multiple-selection menu; it is cleared
     * once that menu is loaded so later counts skip the reload, e.g. counts 1, 2, 3 load it only
     * at 2.
     */
    var multiSelect = false

    fun initialSetup(){
        // The back arrow asks the activity to go back through its event handler.
        view.findViewById<ImageView>(ViewIds.toolbar_back).onClick {
            MainActivity.instance.onEvent(GoBack("placeholder"))
        }

        view.findViewById<Toolbar>(ViewIds.toolbar_piece_tableview).inflateMenu(R.menu.toolbar_tableview_piece)
        view.findViewById<Toolbar>(ViewIds.toolbar_piece_tableview).setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.menu_tableview_viewsql -> {
                   context.alert {
                       title = context.getString(R.string.tableview_menu_viewsql)
                       // Adds a space after every comma so long statements can wrap, e.g. "a INT,b
                       // TEXT" shows as "a INT, b TEXT"; commas already followed by a space get
                       // two.
                       message = tableInfo.sql.replace(",", ", ")
                       negativeButton(android.R.string.no) {}
                   }.show()
                }
                // Hands the current filters to the filter screen so it can start from them.
                R.id.menu_tableview_filter -> MainActivity.instance.onEvent(OpenFilter(arrayListOf(tableInfo), false, filters))
                R.id.menu_settings -> MainActivity.instance.onEvent(OpenSettings("ss"))
                R.id.menu_tableview_add -> {
                    // Builds one empty entry per column and opens the edit screen with null in
                    // place of an existing row.
                    val fields = ArrayList<EditObjectAdapter.EditPair>()
                    tableInfo.fields.forEach { column ->
                        // BLOB columns get a placeholder value instead of an empty string
                        if (column.type != "BLOB") {
                            fields.add(EditObjectAdapter.EditPair(column, ""))
                        } else {
                            fields.add(EditObjectAdapter.EditPair(column, "Blob"))
                        }
                    }
                    MainActivity.instance.onEvent(OpenEditObject(null, fields, tableInfo, true))
                }
            }
            // Every item, including unmatched ids, is reported as handled.
            true
        }


        // A tap on the selection toolbar clears the selection before leaving the mode, since
        // exitLongClickMode leaves the selection alone.
        view.findViewById<Toolbar>(ViewIds.toolbar_piece_tableview_longclick).onClick {
            view.findViewById<TableGrid>(ViewIds.piece_tableview_tablegrid).clearSelection()
            exitLongClickMode()
        }

        view.findViewById<Toolbar>(ViewIds.toolbar_piece_tableview_longclick).setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.menu_tableview_longclick_copy -> {
                    // Copy and delete leave selection mode afterwards, while select-all keeps it
                    // open so the selection can still change.
                    view.findViewById<TableGrid>(ViewIds.piece_tableview_tablegrid).showRowDetails()
                    exitLongClickMode()
                }
                R.id.menu_tableview_longclick_select -> {
                    view.findViewById<TableGrid>(ViewIds.piece_tableview_tablegrid).toggleSelectAll()
                }
                R.id.menu_tableview_longclick_delete -> {
                    view.findViewById<TableGrid>(ViewIds.piece_tableview_tablegrid).deleteSelectedRows()
                    exitLongClickMode()
                }
            }
            true
        }
    }

    fun setupGrid() {
        // The default query puts rowid first, ahead of the table's own columns; a table without
        // rowid gets NULL in its place.
        query = "select ${if (tableInfo.hasRowId) "rowid" else "NULL"}, * from "+tableInfo.tableNameQuoted

        GlobalScope.launch(Dispatchers.Main) {

            // The grid reports a row count, which is shown in the toolbar's row-number text.
            view.findViewById<TableGrid>(ViewIds.piece_tableview_tablegrid).gridListener = { count ->
                view.findViewById<TextView>(ViewIds.toolbar_piece_tableview_rownumber).text = context.getString(R.string.tableview_title_rownumber, count)
            }

            // A caller's query is applied with isOriginal false and the default query with
            // isOriginal true; columnMap is passed in both cases.
            if(initialQuery!=null){
                view.findViewById<TableGrid>(ViewIds.piece_tableview_tablegrid).applyQuery(
                        initialQuery,
                        isOriginal = false,
                        tableInfo = tableInfo,
                        fields = columnMap)
            }else{
                view.findViewById<TableGrid>(ViewIds.piece_tableview_tablegrid).applyQuery(
                        query,
                        isOriginal = true,
                        tableInfo = tableInfo,
                        fields = columnMap)
            }


            view.findViewById<TableGrid>(ViewIds.piece_tableview_tablegrid).longClickModeListener = object:TableGrid.LongClickModeListener{
                override fun onLongClickModeStart() {
                    longClickActive = true
                    multiSelect = true
                    // isInvisible keeps the main toolbar's space in the layout, so the selection
                    // toolbar can replace it without the grid shifting.
                    view.findViewById<Toolbar>(ViewIds.toolbar_piece_tableview).isInvisible = true
                    view.findViewById<Toolbar>(ViewIds.toolbar_piece_tableview_longclick).isVisible = true
                    // Mode starts with one row selected, so the title and menu match the count-1
                    // case below.
                    view.findViewById<TextView>(ViewIds.toolbar_piece_tableview_longclick_title).text =
                            context.getString(R.string.tableview_rows_selected, 1)

                    // inflateMenu adds to the items already there, so the menu is cleared first
                    // here and in every branch below.
                    view.findViewById<Toolbar>(ViewIds.toolbar_piece_tableview_longclick).menu.clear()
                    view.findViewById<Toolbar>(ViewIds.toolbar_piece_tableview_longclick)
                            .inflateMenu(R.menu.toolbar_tableview_piece_longclick_single)
                }

                override fun onSelectionCountChanged(count: Int) {
                    // Zero rows gets the none menu and one row the single menu, and both set
                    // multiSelect so a later count above one loads the multiple menu again.
                    when(count){
                        0 -> {
                            multiSelect = true
                            view.findViewById<Toolbar>(ViewIds.toolbar_piece_tableview_longclick).menu.clear()
                            view.findViewById<Toolbar>(ViewIds.toolbar_piece_tableview_longclick)
                                    .inflateMenu(R.menu.toolbar_tableview_piece_longclick_none)
                        }
                        1 -> {
                            multiSelect = true
                            view.findViewById<Toolbar>(ViewIds.toolbar_piece_tableview_longclick).menu.clear()
                            view.findViewById<Toolbar>(ViewIds.toolbar_piece_tableview_longclick)
                                    .inflateMenu(R.menu.toolbar_tableview_piece_longclick_single)
                        }
                        else -> {
                            if(multiSelect) {
                                view.findViewById<Toolbar>(ViewIds.toolbar_piece_tableview_longclick).menu.clear()
                                view.findViewById<Toolbar>(ViewIds.toolbar_piece_tableview_longclick)
                                        .inflateMenu(R.menu.toolbar_tableview_piece_longclick_multiple)
                            }
                            multiSelect = false
                        }
                    }
                    view.findViewById<TextView>(ViewIds.toolbar_piece_tableview_longclick_title).text =
                            context.getString(R.string.tableview_rows_selected, count)
                }
            }

            // Runs after the query is handed to the grid, then hides the loading indicator.
            view.findViewById<TextView>(ViewIds.toolbar_piece_tableview_tablename).text = tableInfo.tableName
            view.findViewById<ProgressBar>(ViewIds.piece_tableview_loading).isGone = true
        }
    }

    override fun onHide() {
        // Closes the grid's cursor while the piece is hidden; resetGrid reruns the query through
        // reloadQuery.
        view.findViewById<TableGrid>(ViewIds.piece_tableview_tablegrid).closeCursor()
    }

    fun resetGrid() {
        view.findViewById<TableGrid>(ViewIds.piece_tableview_tablegrid).reloadQuery()
    }

    override fun onDestroy() {
        // Calls the grid's onConfigChange; onPositionChanged also reaches this method.
        view.findViewById<TableGrid>(ViewIds.piece_tableview_tablegrid).onConfigChange()
    }

    fun loadQuery(newQuery: String, isDefaultQuery: Boolean, tableInfo: TableListAdapter.TableInfo?=null, map: HashMap<Int, String>?=null) {
        // isDefaultQuery becomes the grid's isOriginal flag, matching the true used for the
        // default query in setupGrid.
        view.findViewById<TableGrid>(ViewIds.piece_tableview_tablegrid).applyQuery(newQuery, isDefaultQuery,tableInfo, map)
    }

    fun reloadGrid() {
        view.findViewById<TableGrid>(ViewIds.piece_tableview_tablegrid).refresh()
    }

    /**
     * Leaves multiSelect and the grid selection as they are, so callers clear the selection first
     * when needed.
     */
    fun exitLongClickMode() {
        longClickActive = false
        view.findViewById<Toolbar>(ViewIds.toolbar_piece_tableview).isVisible = true
        view.findViewById<Toolbar>(ViewIds.toolbar_piece_tableview_longclick).isInvisible = true

    }

    /**
     * Only clears the grid selection; reloadGrid asks the grid to refresh.
     */
    fun refreshData() {
        view.findViewById<TableGrid>(ViewIds.piece_tableview_tablegrid).clearSelection()
    }

    override fun onPositionChanged(position: Int) {
        // Compares the new position with this piece's own; when they differ, for example 2 against
        // 1, it runs onDestroy.
        if (position!=this.position){
            onDestroy()
        }
    }
}
