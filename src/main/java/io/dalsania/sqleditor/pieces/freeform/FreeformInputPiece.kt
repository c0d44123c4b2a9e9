/*
 * Builds a screen where the user types raw SQL and runs it against MainActivity.currentSqlDb, with
 * buttons to go back, open settings, explain the screen and clear the input. All wiring happens in
 * the constructor after the layout is inflated, and every later findViewById reads from that view.
 * The execute handler picks a path from the statement's first word. A select is read through a
 * cursor whose column names and row count go into a TableInfo sent in an OpenCustomTableView
 * event. Delete, insert, update and replace report an affected row count, and anything else is
 * just executed. Errors on every path are shown in the feedback text instead of being thrown.
 */
package io.dalsania.sqleditor.pieces.freeform

import android.content.Context
import android.database.Cursor
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import io.dalsania.sqleditor.R
import io.dalsania.sqleditor.R.id as ViewIds
import io.dalsania.sqleditor.activities.MainActivity
import io.dalsania.sqleditor.picker.Piece
import io.dalsania.sqleditor.pieces2.TableListAdapter.TableInfo
import io.dalsania.sqleditor.utils.ColumnInfo
import io.dalsania.sqleditor.utils.GoBack
import io.dalsania.sqleditor.utils.OpenCustomTableView
import io.dalsania.sqleditor.utils.OpenSettings
import org.jetbrains.anko.alert
import org.jetbrains.anko.sdk27.coroutines.onClick

class FreeformInputPiece(context: Context, container: ViewGroup): Piece(context) {

    init {
        // Must run before the lookups below, since they all read from the inflated view; container
        // is used only here.
        inflateView(R.layout.piece_freeform_input,container)

        //back menu button
        val toolbarBack: ImageView = view.findViewById(ViewIds.toolbar_back)
        toolbarBack.onClick {
            MainActivity.instance.onEvent(GoBack("placeholder"))
        }

        //top menu buttons
        val toolbar: Toolbar = view.findViewById(ViewIds.toolbar_piece_freeform_input)
        toolbar.inflateMenu(R.menu.toolbar_generic_piece)
        // Returns true for every item, so each click counts as handled even when it is not
        // menu_settings.
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.menu_settings -> {
                    MainActivity.instance.onEvent(OpenSettings("ss"))
                }
            }
            true
        }

        //explain dialog button
        val explainButton: ImageView = view.findViewById(ViewIds.piece_freeform_input_explain_button)
        explainButton.onClick {
            // The qualified context points at the piece's own context; the dialog offers only a
            // dismiss button that does nothing else.
            this@FreeformInputPiece.context.alert {
                title = this@FreeformInputPiece.context.getString(R.string.freeform_explain_title)
                message = this@FreeformInputPiece.context.getString(R.string.freeform_explain)
                negativeButton(android.R.string.no) {
                    //Nothing
                }
            }.show()
        }

        //Clear button
        val clearButton: Button = view.findViewById(ViewIds.piece_freeform_input_clear_button)
        clearButton.onClick {
            // Looked up again on each click rather than captured once; clearing also wipes the
            // last result or error message.
            val edittext: EditText = view.findViewById(ViewIds.piece_freeform_input_edittext)
            edittext.setText("")

            val feedback: TextView = view.findViewById(ViewIds.piece_freeform_input_feedback)
            feedback.setText("")
        }

        //execute button
        val executeButton: Button = view.findViewById(ViewIds.piece_freeform_input_execute_button)
        executeButton.onClick {
            val edittext: EditText = view.findViewById(ViewIds.piece_freeform_input_edittext)
            val feedback: TextView = view.findViewById(ViewIds.piece_freeform_input_feedback)
            val sql = edittext.text.toString()
            // Trimmed text up to the first space, tab or line break, lowercased, picks the branch, so
            // "  SELECT *\nFROM t" gives "select". Empty input gives "" and goes to the else branch.
            val firstWord = sql.trim().split(Regex("\\s"), 2)[0].toLowerCase()

            when (firstWord) {
                "select" -> {

                    val cursor: Cursor
                    try {
                        // If rawQuery throws, the message is shown and the handler returns before
                        // the second try, so no cursor exists to close.
                        cursor = MainActivity.currentSqlDb.rawQuery(sql.trim(), null)
                    } catch (e: Exception) {
                        feedback.text = e.message ?: this@FreeformInputPiece.context.getString(R.string.freeform_unknown_error)
                        return@onClick
                    }

                    try {

                        val columnInfo = arrayListOf<ColumnInfo>()
                        // Each column keeps its name and a double-quoted copy, so a column price
                        // gives ColumnInfo("price", "\"price\"").
                        for (i in 0 until cursor.columnCount) {
                            columnInfo.add(
                                    ColumnInfo(
                                            cursor.getColumnName(i),
                                            "\"" + cursor.getColumnName(i) + "\""
                                    )
                            )
                        }
                        val rowCount = cursor.count.toLong()
                        // Empty table names and false rowid and primary-key flags describe a
                        // result tied to no single table; the untrimmed sql is stored here while
                        // the trimmed text goes to the event.
                        val actualTableInfo = TableInfo(
                                tableName = "",
                                tableNameQuoted = "",
                                fields = columnInfo,
                                objects = rowCount,
                                sql = sql,
                                hasRowId = false,
                                hasPrimaryKeys = false
                        )
                        MainActivity.instance.onEvent(OpenCustomTableView(actualTableInfo,sql.trim(),rowCount))
                    } catch (e: Exception) {

                        feedback.text = e.message ?: this@FreeformInputPiece.context.getString(R.string.freeform_unknown_error)
                    } finally {
                        // Runs after the event is sent or after an error, so the cursor is closed
                        // on both paths.
                        cursor.close()
                    }
                }
                "delete","insert","update","replace" -> {
                    val updateRows : Int
                    try {
                        val statement = MainActivity.currentSqlDb.compileStatement(sql.trim())
                        // use closes the statement even if execution throws; executeUpdateDelete
                        // returns the changed row count, so an update touching three rows shows 3
                        // through freeform_rows_affected.
                        updateRows =  statement.use { it.executeUpdateDelete() }
                        feedback.text = context.getString(R.string.freeform_rows_affected,updateRows)
                    } catch (e: Exception) {
                        feedback.text = e.message ?: this@FreeformInputPiece.context.getString(R.string.freeform_unknown_error)
                    }

                }

                else -> {
                    try {
                        // Covers every other first word, including the empty string; execute
                        // returns no count, so only a fixed success message is shown.
                        val statement = MainActivity.currentSqlDb.compileStatement(sql.trim())
                        statement.use { it.execute() }
                        feedback.text = context.getString(R.string.freeform_query_executed)
                    } catch (e: Exception) {
                        feedback.text = e.message ?: this@FreeformInputPiece.context.getString(R.string.freeform_unknown_error)
                    }

                }
            }
        }
    }

}
