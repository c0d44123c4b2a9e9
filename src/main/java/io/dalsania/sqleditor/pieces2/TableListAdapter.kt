/*
 * Shows table records as RecyclerView rows, each with the table's name, field count and object
 * count. A tap on a row sends an OpenTableView event for that table to MainActivity.instance.
 * TableInfo is the record that both the rows and that event carry.
 */
package io.dalsania.sqleditor.pieces2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.dalsania.sqleditor.R
import io.dalsania.sqleditor.R.id as ViewIds
import io.dalsania.sqleditor.activities.MainActivity
import io.dalsania.sqleditor.utils.ColumnInfo
import io.dalsania.sqleditor.utils.OpenTableView
import org.jetbrains.anko.sdk27.coroutines.onClick

class TableListAdapter(private val context: Context, val tableList: List<TableInfo>) : RecyclerView.Adapter<TableListAdapter.TableViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TableViewHolder {
            // The parent is passed so the row gets its layout params, but attachToRoot is false
            // because RecyclerView attaches rows itself.
            val itemView = LayoutInflater.from(context)
                .inflate(R.layout.piece_objectlist_recyclerview_row, parent, false)
            return TableViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: TableViewHolder, position: Int) {

            holder.itemView?.run {
                findViewById<TextView>(ViewIds.piece_objectlist_recyclerview_row_objectname)?.text = tableList[position].tableName
                // Shows how many columns the table has, not their names.
                findViewById<TextView>(ViewIds.piece_objectlist_recyclerview_row_fields)?.text = tableList[position].fields.size.toString()
                findViewById<TextView>(ViewIds.piece_objectlist_recyclerview_row_objects)?.text = tableList[position].objects.toString()
                // The tap handler uses the position captured when the row was bound, so rows must
                // be rebound whenever tableList changes.
                onClick {

                    MainActivity.instance.onEvent(OpenTableView(tableList[position]))

                }
            }

        }

        override fun getItemCount(): Int {
            return tableList.size
        }

    inner class TableViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)


    /**
     * If a caller omits them, uniqueIndices defaults to an empty list and hasRowId and
     * hasPrimaryKeys default to true.
     */
    data class TableInfo(
         val tableName: String,
         val tableNameQuoted: String,
         val fields: ArrayList<ColumnInfo>,
         val objects: Long,
         val sql: String,
         val uniqueIndices: ArrayList<ArrayList<String>> = ArrayList(),
         val hasRowId: Boolean = true,
         val hasPrimaryKeys: Boolean = true
    )

}
