/*
 * Shows one card per column of a table row in a RecyclerView, lets the user edit each value, and
 * writes the row back to the open SQLite database. Each card's EditText copies its text into the
 * matching EditPair through the holder's TextWatcher and revalidates it, so dataPairs holds the
 * typed edits while primaryKeyPairs keeps the key values the row had when the adapter was built.
 * save turns dataPairs into ContentValues and compares current key values against the originals.
 * It checks clashes with hasUniqueConflict and rowExists, then inserts or updates directly or
 * hands off to writeValues, which forces the write with conflict replacement. buildWhereClause
 * picks the row an update targets, and each successful path ends in notifySaveSuccess.
 */
package io.dalsania.sqleditor.editobject

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import io.dalsania.sqleditor.R
import io.dalsania.sqleditor.R.id as ViewIds
import io.dalsania.sqleditor.activities.MainActivity
import io.dalsania.sqleditor.config.Settings
import io.dalsania.sqleditor.pieces2.TableListAdapter.TableInfo
import io.dalsania.sqleditor.utils.AppPreferences
import io.dalsania.sqleditor.utils.ClearFocus
import io.dalsania.sqleditor.utils.ColumnInfo
import io.dalsania.sqleditor.utils.OpenCalendarDialog
import io.dalsania.sqleditor.utils.SaveFinished
import io.dalsania.sqleditor.utils.SqlEditorUtils

import java.io.File

import org.jetbrains.anko.alert
import org.jetbrains.anko.noButton
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.yesButton

import org.threeten.bp.Instant
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.format.DateTimeFormatter

/**
 * rowId is used only to build rowid conditions. newRecord picks insert over update on every write
 * path. dataPairs is shared with the view holders, which write edits into it by adapter position,
 * so its order must match the positions the RecyclerView shows.
 */
class EditObjectAdapter(
    val context: Context,
    private val rowId: Long?,
    val dataPairs: ArrayList<EditPair>,
    val tableInfo: TableInfo,
    val newRecord: Boolean
) :
    RecyclerView.Adapter<EditObjectAdapter.EditViewHolder>() {

    /**
     * A null value stands for an empty text box, and save stores it as SQL NULL; save also turns
     * an empty string into null.
     */
    data class EditPair(val field: ColumnInfo, var value: String?)

    /**
     * Original values of the unique columns, captured once in init.
     */
    private val primaryKeyPairs = ArrayList<EditPair>()
    /**
     * Maps a field name to a file path. On save, that file's bytes are written into the blob
     * column, but only when the pair's value is the marker changed.
     */
    private val blobPaths = HashMap<String, String>()

    init {
        dataPairs.forEach {
            if(it.field.unique) {
                // copy makes a new EditPair, so later assignments to value on the dataPairs
                // entries never reach these; the ColumnInfo inside is the same object, since data
                // class copy is shallow.
                primaryKeyPairs.add(it.copy())
            }
        }
    }

    // view types from getItemViewType: 0 text, 1 integer, 2 real, 3 blob, 4 other
    override fun onCreateViewHolder(parent: ViewGroup, viewtype: Int): EditViewHolder =
        when (viewtype) {
            // Codes 0, 1, 2 and 4 share the plain card layout. Only 3 gets the binary card, and
            // any unknown code falls back to the plain card.
            0,
            1,
            2,
            4 ->
                EditViewHolder(
                    LayoutInflater.from(context).inflate(
                        R.layout.piece_editobject_card,
                        parent,
                        false
                    )
                )
            3 ->
                EditViewHolder(
                    LayoutInflater.from(context).inflate(
                        R.layout.piece_editobject_card_binary,
                        parent,
                        false
                    )
                )
            else ->
                EditViewHolder(
                    LayoutInflater.from(context).inflate(
                        R.layout.piece_editobject_card,
                        parent,
                        false
                    )
                )
        }


    /**
     * Binding fills the title, error icon and text box from the EditPair at position, then wires
     * the calendar button and the IME action, and attaches the holder's watcher last. For a
     * recycled holder the watcher was removed in onViewRecycled, so the setText calls below do not
     * write the loaded value back into dataPairs or revalidate it.
     */
    override fun onBindViewHolder(holder: EditViewHolder, position: Int) {
        val editPair = dataPairs[position]
        val field = editPair.field
        val fieldtype = field.typeName
        val value = editPair.value

        // For a unique, nullable INTEGER column named id, the title is id (INTEGER) followed by
        // the primary-key string and then the nullable string.
        var title = "${field.fieldName} ($fieldtype)"
        if (field.unique) {
            title = "$title ${context.getString(R.string.primary_key)}"
        }
        if (field.nullable) {
            title = "$title ${context.getString(R.string.nullable)}"
        }

        holder.itemView.findViewById<TextView>(ViewIds.editobject_card_fieldtitle)?.text = title


        val errorImage = holder.itemView.findViewById<ImageView>(ViewIds.editobject_card_error)
        errorImage?.isEnabled = true
        // The selected state mirrors the last stored validity, so a card scrolled back into view
        // shows the result set by the watcher or by save.
        errorImage?.isSelected = field.valid

        // This branch keys on typeName, while getItemViewType keys on type; a typeName not listed
        // here sets neither inputType nor text.
        when(fieldtype){
            "BLOB" -> {
                holder.itemView.findViewById<EditText>(ViewIds.editobject_card_edittext)?.run {

                    // BLOB boxes keep the inputType of the inflated layout and show the stored
                    // value text as it is.
                    this.setText(value)
                }
            }
            "INTEGER" -> {
                holder.itemView.findViewById<EditText>(ViewIds.editobject_card_edittext)?.run {
                    // With type checking on, the keyboard offers signed whole numbers only; with
                    // it off any text can be typed, and validity is shown by the watcher's icon.
                    if (AppPreferences.isTypeCheckOn)
                        this.inputType =
                            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
                    else
                        this.inputType = InputType.TYPE_CLASS_TEXT

                    this.setText(value)
                }
            }
            "NULL", "TEXT" -> {
                holder.itemView.findViewById<EditText>(ViewIds.editobject_card_edittext)?.run {

                    this.inputType = InputType.TYPE_CLASS_TEXT

                    this.setText(value)

                }
            }
            "REAL" -> {
                holder.itemView.findViewById<EditText>(ViewIds.editobject_card_edittext)?.run {
                    // With type checking on, signed decimals such as -3.25 can be typed; with it
                    // off the box takes plain text.
                    if (AppPreferences.isTypeCheckOn)
                        this.inputType = InputType.TYPE_CLASS_NUMBER or
                                InputType.TYPE_NUMBER_FLAG_DECIMAL or
                                InputType.TYPE_NUMBER_FLAG_SIGNED
                    else
                        this.inputType = InputType.TYPE_CLASS_TEXT

                    this.setText(value)
                }
            }

        }

        /**
         * Calendar button - writes the picked date into the text field
         */

        val listener = object : DateSelectListener{
            // Runs when the calendar dialog reports a date. The setText below passes through the
            // watcher attached during binding, so the picked date lands in dataPairs and is
            // revalidated like typed text.
            override fun onDateSelected(offsetDateTime: OffsetDateTime) {

                holder.itemView.findViewById<EditText>(ViewIds.editobject_card_edittext)?.run {


                    // Epoch milliseconds are the fallback text; a date one second after
                    // 1970-01-01T00:00Z gives 1000.
                    val default = offsetDateTime.toInstant().toEpochMilli().toString()
                    val date = if(AppPreferences.instance.getBoolean(Settings.useCustomDateFormat, false)){
                        val string = AppPreferences.instance.getString(Settings.customDateFormat, "")
                        // An empty or missing pattern keeps the millisecond form. An invalid
                        // pattern, or one whose fields the date cannot supply, throws, and the
                        // catch falls back to milliseconds as well.
                        if(string.isNullOrEmpty()) default
                        else {
                            try {
                                DateTimeFormatter.ofPattern(string).format(offsetDateTime)
                            } catch (e: Exception) {
                                default
                            }
                        }
                    } else default

                    this.setText(date)
                }

            }
        }



        // The dialog is opened at the current instant, not at the date already in the box; the
        // chosen date comes back through listener above.
        holder.itemView.findViewById<ImageView>(ViewIds.editobject_card_calendar_button)?.onClick {
            MainActivity.instance.onEvent(
                OpenCalendarDialog(Instant.now(),listener)
            )
        }

        holder.itemView.findViewById<EditText>(ViewIds.editobject_card_edittext)?.run {
            // Done clears focus through the activity and consumes the action. Other actions return
            // false, so their default handling still runs.
            this.setOnEditorActionListener { _, i, _ ->
                if (i == EditorInfo.IME_ACTION_DONE) {
                    MainActivity.instance.onEvent(ClearFocus("placeholder"))
                    true
                } else false
            }
            addTextChangedListener(holder.textWatcher)



        }
    }

    /**
     * onBindViewHolder adds the watcher on every bind. Removing it here keeps a reused holder from
     * firing it again for each earlier bind. The radio group's listener is cleared too when the
     * layout has that view.
     */
    override fun onViewRecycled(holder: EditViewHolder) {
        holder.itemView.findViewById<EditText>(ViewIds.editobject_card_edittext)
            ?.removeTextChangedListener(holder.textWatcher)
        holder.itemView.findViewById<RadioGroup>(ViewIds.editobject_card_radiogroup)
            ?.setOnCheckedChangeListener(null)
        super.onViewRecycled(holder)
    }

    /**
     * One card per EditPair; an empty list shows no cards.
     */
    override fun getItemCount(): Int = dataPairs.size

    /**
     * The number returned here is the viewtype passed to onCreateViewHolder, so these codes must
     * stay in step with that method.
     */
    override fun getItemViewType(position: Int) =
        when (dataPairs[position].field.type) {
            "TEXT" -> 0
            "INTEGER" -> 1
            "REAL" -> 2
            "BLOB" -> 3
            else -> 4
        }

    /**
     * Save
     */
    fun save() {

        /**validate all values and store if they were valid or not
         */
        var allValid = true
        // Validation runs only when type checking is on. With it off, allValid stays true and the
        // valid flags set by the watcher are not consulted.
        if (AppPreferences.isTypeCheckOn) {
            dataPairs.forEach {
                val valid = SqlEditorUtils.isValidFieldValue(
                    context,
                    it.field,
                    it.value
                )
                // The flag is stored on the field, so the error icon shows this result the next
                // time the card is bound.
                it.field.valid = valid
                if (!valid) allValid = false
            }
        }


        // Exceptions from the direct database calls below are caught and shown in a toast with
        // their message. The dialogs' yes-button callbacks run after save has returned, outside
        // this try.
        if (allValid) {

            try {
                val cv = ContentValues()
                dataPairs.forEach {
                    // Non-blob values go in as strings, or null when empty, and the column affinity
                    // decides the stored type.
                    if (it.field.type != "BLOB") {
                        // A blank box reaches here as null or an empty string, and either way the
                        // column gets NULL; an empty REAL box, for example, writes NULL rather
                        // than an empty string.
                        cv.put(it.field.fieldNameQuoted, it.value?.ifEmpty { null })
                    } else {
                        // Other blob columns are left out of the ContentValues. An update then
                        // keeps the stored bytes, and an insert takes the column default. A
                        // missing path or file also leaves the column out.
                        if(it.value == "changed") {
                            val file = blobPaths[it.field.fieldName]?.let { path -> File(path) }
                            if(file != null && file.exists()) {
                                val bytes = SqlEditorUtils.readFileBytes(file)
                                cv.put(it.field.fieldNameQuoted, bytes)
                            }
                        }
                    }
                }

                // An empty primaryKeyPairs means no column is marked unique. save then goes to the
                // last branch, which only checks unique indices and auto-increment columns.
                if (primaryKeyPairs.isNotEmpty()) {
                    var primaryModified = false
                    dataPairs.forEach { pair ->
                        if(pair.field.unique) {
                            // A key counts as modified when the field names match exactly and the
                            // values differ case-sensitively. An original A1 against a current a1
                            // is a change, while null against null is not.
                            primaryKeyPairs.forEach { pk ->
                                if (pk.field.fieldName.equals(pair.field.fieldName, false) && !pk.value.equals(pair.value, false)) {
                                    primaryModified = true
                                }
                            }
                        }
                    }

                    // A blob key column cannot be matched by value, because buildWhereClause and
                    // hasUniqueConflict skip blob columns. Such rows are reached only through
                    // rowid.
                    val hasBlobPks: Boolean = primaryKeyPairs.filter { it.field.type == "BLOB" }.isNotEmpty()

                    // With the key unchanged, a clash found by hasUniqueConflict goes straight to
                    // writeValues, which may ask for confirmation first.
                    if (!primaryModified) {
                        // mod or new with key not modified
                        if (hasUniqueConflict()) {
                            // mod or new with key not modified, and unique constraint
                            writeValues(tableInfo.tableNameQuoted, cv)
                        } else {
                            // mod or new with key not modified, and no unique constraint
                            if(hasBlobPks) {
                                // primary key contains a blob column, only saved for tables with a rowid
                                if(tableInfo.hasRowId) {
                                    // For an edit, buildWhereClause gives the rowid form here,
                                    // because a key column is a blob, as long as rowId is known.
                                    val rowId: Long
                                    val affectedRows: Int
                                    if(newRecord){
                                        /**
                                         * new
                                         */
                                        rowId = MainActivity.currentSqlDb.insertWithOnConflict(
                                            tableInfo.tableNameQuoted,
                                            null,
                                            cv,SQLiteDatabase.CONFLICT_REPLACE)
                                        affectedRows = 0
                                    } else {
                                        /**
                                         * modify
                                         */
                                        affectedRows = MainActivity.currentSqlDb.update(tableInfo.tableNameQuoted, cv, buildWhereClause(),null)
                                        rowId = -1
                                    }
                                    // rowId stays -1 on the update path and affectedRows stays 0
                                    // on the insert path, so each side of the OR tests only the
                                    // call that ran. The insert returns -1 on failure, and the
                                    // update returns the changed row count.
                                    if (rowId > -1 || affectedRows > 0) {
                                        notifySaveSuccess()
                                    } else {
                                        writeValues(tableInfo.tableNameQuoted, cv)
                                    }
                                } else {
                                    // Without a rowid, a row keyed by a blob cannot be addressed,
                                    // so nothing is written and only this toast is shown.
                                    Toast.makeText(context,
                                        R.string.editobject_blob_cannot_save,
                                        Toast.LENGTH_SHORT).show()
                                }
                            } else {
                                // replace is INSERT OR REPLACE, and -1 means failure. An edited row
                                // is updated in place instead, so the blob columns left out of cv
                                // keep their bytes; a clash updates no row and goes on to writeValues.
                                if (if (newRecord) MainActivity.currentSqlDb.replace(
                                        tableInfo.tableNameQuoted,
                                        null,
                                        cv
                                    ) != -1L
                                    else MainActivity.currentSqlDb.updateWithOnConflict(tableInfo.tableNameQuoted, cv, buildWhereClause(), null, SQLiteDatabase.CONFLICT_IGNORE) > 0
                                ) {
                                    // mod or new with key not modified, and no constraint, write ok
                                    notifySaveSuccess()
                                } else {
                                    // mod or new with key not modified, and no constraint, write failed
                                    writeValues(tableInfo.tableNameQuoted, cv)
                                }
                            }
                        }
                    } else {
                        // mod or new with key modified
                        if(hasBlobPks) {
                            // A changed key that includes a blob column needs the user's
                            // confirmation before anything is written; answering no writes
                            // nothing.
                            context.alert {
                                title = context.getString(R.string.editobject_blob_pk_title)
                                message = context.getString(R.string.editobject_blob_pk)
                                yesButton {
                                    val rowId: Long
                                    val affectedRows: Int
                                    if(newRecord){
                                        /**
                                         * new
                                         */
                                        rowId = MainActivity.currentSqlDb.insertWithOnConflict(
                                            tableInfo.tableNameQuoted,
                                            null,
                                            cv,SQLiteDatabase.CONFLICT_REPLACE)
                                        affectedRows = 0
                                    } else {
                                        /**
                                         * modify
                                         */
                                        affectedRows = MainActivity.currentSqlDb.update(tableInfo.tableNameQuoted, cv, buildWhereClause(),null)
                                        rowId = -1
                                    }

                                    if (rowId > -1 || affectedRows > 0) {
                                        notifySaveSuccess()
                                    } else {
                                        writeValues(tableInfo.tableNameQuoted, cv)
                                    }
                                }
                                noButton { }
                            }.show()
                        } else if(rowExists()) {
                            // The new key values already match a row, so the user must confirm
                            // before that row is overwritten.
                            context.alert {
                                title = context.getString(R.string.editobject_new_pk_conflict_title)
                                message = context.getString(R.string.editobject_new_pk_conflict_desc)
                                yesButton {
                                    // hasUniqueConflict runs only after yes, so its conflict toast
                                    // appears after the dialog closes.
                                    if (hasUniqueConflict()) {
                                        // new  with alredy existing key and has another constraint - nagging dialog
                                        writeValues(tableInfo.tableNameQuoted, cv)
                                    } else {
                                        // new or modfied with key not existing and not unique constraint issues
                                        val rowId: Long
                                        val affectedRows: Int
                                        if(newRecord){
                                            /**
                                             * new
                                             */
                                            rowId = MainActivity.currentSqlDb.insertWithOnConflict(
                                                tableInfo.tableNameQuoted,
                                                null,
                                                cv,SQLiteDatabase.CONFLICT_REPLACE)
                                            affectedRows = 0
                                        } else {
                                            /**
                                             * modify
                                             * the key exists, so the clash changes no row and writeValues replaces it
                                             */
                                            affectedRows = MainActivity.currentSqlDb.updateWithOnConflict(tableInfo.tableNameQuoted, cv, buildWhereClause(), null, SQLiteDatabase.CONFLICT_IGNORE)
                                            rowId = -1
                                        }

                                        if (rowId > -1 || affectedRows > 0) {
                                            notifySaveSuccess()
                                        } else {
                                            writeValues(tableInfo.tableNameQuoted, cv)
                                        }
                                    }
                                }
                                noButton {  }
                            }.show()
                        } else {
                            // The new key matches no row, so a plain insert or update is tried
                            // first. A failed insert returns -1, and a failed update changes 0
                            // rows; either falls through to writeValues.
                            if (hasUniqueConflict()) {
                                writeValues(tableInfo.tableNameQuoted, cv)
                            } else {
                                val rowId: Long
                                val affectedRows: Int
                                if(newRecord){
                                    rowId = MainActivity.currentSqlDb.insert(tableInfo.tableNameQuoted,
                                        null,
                                        cv)
                                    affectedRows = 0
                                } else {
                                    affectedRows = MainActivity.currentSqlDb.update(tableInfo.tableNameQuoted,
                                        cv, buildWhereClause(), null)
                                    rowId = -1
                                }
                                if (rowId > -1 || affectedRows > 0) {
                                    notifySaveSuccess()
                                } else {
                                    writeValues(tableInfo.tableNameQuoted, cv)
                                }
                            }
                        }
                    }
                } else {
                    // no primary key
                    if (hasUniqueConflict()) {
                        writeValues(tableInfo.tableNameQuoted, cv)
                    } else {
                        // With no key columns, an edit finds its row by rowid when the table has
                        // one and rowId is known.
                        val rowId: Long
                        val affectedRows: Int
                        if(newRecord){

                            rowId = MainActivity.currentSqlDb.insertWithOnConflict(
                                tableInfo.tableNameQuoted,
                                null,
                                cv,SQLiteDatabase.CONFLICT_REPLACE)

                            affectedRows = 0
                        } else {
                            affectedRows = MainActivity.currentSqlDb.update(tableInfo.tableNameQuoted, cv, buildWhereClause(),null)
                            rowId = -1
                        }
                        if (rowId > -1 || affectedRows > 0) {
                            notifySaveSuccess()
                        } else {
                            writeValues(tableInfo.tableNameQuoted, cv)
                        }
                    }
                }
            }catch (e: Exception){
                // The failure text is followed by the exception message.
                Toast.makeText(context, context.getString(R.string.editobject_save_failed) + " : ${e.message}", Toast.LENGTH_SHORT).show()
            }


        } else {
            // Nothing is written while any field failed validation; the error icons show which
            // fields failed once their cards are bound again.
            Toast.makeText(
                context,
                R.string.editobject_save_invalidfields,
                Toast.LENGTH_SHORT
            ).show()
        }
    }


    /**
     * Reports a successful save
     */
    fun notifySaveSuccess() {
        // The event is sent before the toast and carries newRecord.
        MainActivity.instance.onEvent(
            SaveFinished(newRecord)
        )
        Toast.makeText(
            context,
            R.string.editobject_save_success,
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * write values to the records
     */
    fun writeValues(tableName: String, contentValues: ContentValues) {

        // With edit warnings on, the forced write waits for the user's yes; with them off, the
        // same write runs at once.
        if (AppPreferences.isEditWarningsOn) {
            context.alert {
                title = context.getString(R.string.editobject_force_save_title)
                message = context.getString(R.string.editobject_force_save_desc)
                yesButton {
                    val rowId: Long
                    val affectedRows: Int

                    if(newRecord){
                        // With CONFLICT_REPLACE, SQLite deletes any existing rows that clash on a
                        // unique constraint and then inserts, so this write can remove other rows.
                        rowId = MainActivity.currentSqlDb.insertWithOnConflict(
                            tableName,
                            null,
                            contentValues,
                            SQLiteDatabase.CONFLICT_REPLACE)

                        affectedRows = 0
                    } else {
                        // Replace on update likewise deletes rows whose unique values clash with
                        // the new ones before the target row is changed.
                        affectedRows = MainActivity.currentSqlDb.updateWithOnConflict(tableName,
                            contentValues,
                            buildWhereClause(),
                            null,
                            SQLiteDatabase.CONFLICT_REPLACE)
                        rowId = -1
                    }

                    if (rowId > -1 || affectedRows > 0) {
                        notifySaveSuccess()
                    } else {
                        // A failure here ends the save; there is no further fallback.
                        Toast.makeText(context, R.string.editobject_save_failed, Toast.LENGTH_SHORT)
                            .show()
                    }
                }
                noButton { }
            }.show()
        } else {
            val rowId: Long
            val affectedRows: Int

            if(newRecord){
                rowId = MainActivity.currentSqlDb.insertWithOnConflict(
                    tableName,
                    null,
                    contentValues,
                    SQLiteDatabase.CONFLICT_REPLACE)

                affectedRows = 0
            } else {
                affectedRows = MainActivity.currentSqlDb.updateWithOnConflict(tableName,
                    contentValues,
                    buildWhereClause(),
                    null,
                    SQLiteDatabase.CONFLICT_REPLACE)
                rowId = -1
            }

            if (rowId > -1 || affectedRows > 0) {
                notifySaveSuccess()
            } else {
                Toast.makeText(context, R.string.editobject_save_failed, Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }



    /**
     * Example: rowId 42 with a blob key gives " rowid==42 ". Keys id=7 and name=O'Brien give the
     * quoted names compared to '7' and 'O''Brien', joined by AND, with the single quote doubled.
     */
    fun buildWhereClause(): String {
        // rowid is used when there are no key columns or a key column is a blob, the table has a
        // rowid and the id is known. Otherwise the row is matched on its original key values.
        return if ((primaryKeyPairs.isEmpty() || primaryKeyPairs.any { it.field.type == "BLOB" }) && tableInfo.hasRowId && rowId != null) {
            " rowid==${rowId} "
        } else {
            val whereStatement = ArrayList<String>()
            primaryKeyPairs.forEach {
                if (it.field.type != "BLOB") {
                    // Blob keys cannot be compared as text, so they are left out; if every key is
                    // a blob and the rowid form did not apply, the result is an empty string.
                    whereStatement.add("${it.field.fieldNameQuoted}=='${it.value?.replace("'", "''")}'")
                }
            }
            whereStatement.joinToString(" AND ")
        }
    }


    /**
     * Unlike buildWhereClause, this uses the current values from dataPairs, so it asks whether the
     * key as typed already exists. Blob unique columns are included here too.
     */
    fun rowExists(): Boolean {
        val whereStatement = ArrayList<String>()
        dataPairs.forEach {
            if (it.field.unique) {
                whereStatement.add("${it.field.fieldNameQuoted}=='${it.value?.replace("'", "''")}'")
            }
        }
        val whereClause = whereStatement.joinToString(" AND ")
        // With no unique columns the clause is empty, and the answer is false without any query.
        if (whereClause.isNotEmpty()) {
            val cursor = MainActivity.currentSqlDb.rawQuery(
                "select * from ${tableInfo.tableNameQuoted} where $whereClause",
                null
            )
            // The cursor is closed before either return.
            if (cursor.count > 0) {
                cursor.close()
                return true
            }
            cursor.close()
        }
        return false
    }

    /**
     * Returns true at the first unique index, or auto-increment column, whose current values
     * already appear in the table, after showing a toast that names its columns.
     */
    fun hasUniqueConflict(): Boolean {

        // editItemId keeps the edited row out of the index search. It is empty for a new row, a
        // rowid inequality when rowId is known, and otherwise the original non-blob key values
        // joined by OR. Keys a=1 and b=x give (a!='1' OR b!='x'), which excludes only the row
        // holding exactly that key.
        val editItemId = if (newRecord) "" else {
            if (rowId == null) {
                primaryKeyPairs
                    .filter { it.field.type != "BLOB" }
                    .joinToString(" OR ") { "${it.field.fieldNameQuoted}!='${it.value?.replace("'", "''")}'" }
                    .let { if (it.isEmpty()) it else "($it)" }
            } else
                " rowid!=$rowId "
        }

        tableInfo.uniqueIndices.forEach {

            if (it.isNotEmpty()) {
                // Only the index's columns that are in dataPairs and are not blobs take part; an
                // index made only of such excluded columns is skipped.
                val indices = dataPairs.filter { data ->
                    it.contains(data.field.fieldName) && data.field.type != "BLOB"
                }

                if (indices.isNotEmpty()) {
                    val statement =
                        indices.joinToString(" AND ") { index -> "${index.field.fieldNameQuoted}=='${index.value?.replace("'", "''")}'" }
                    val tableName = tableInfo.tableNameQuoted
                    if (statement.isNotEmpty()) {
                        val cursor = if (editItemId.isNotEmpty())
                            MainActivity.currentSqlDb.rawQuery(
                                "select * from $tableName where $statement AND $editItemId", null
                            )
                        else
                            MainActivity.currentSqlDb.rawQuery(
                                "select * from $tableName where $statement", null
                            )


                        if (cursor.count > 0) {
                            cursor.close()
                            Toast.makeText(
                                context,
                                context.getString(R.string.editobject_unique_conflict) + " : (${it.joinToString(", ")})",
                                Toast.LENGTH_LONG
                            ).show()
                            return true
                        }
                        cursor.close()

                    }
                }

            }


        }

        // Auto-increment columns that are not marked unique are checked on their own, each against
        // its current value.
        dataPairs.forEach {
            if (it.field.autoIncrement && !it.field.unique && it.field.type != "BLOB") {
                val tableName = tableInfo.tableNameQuoted
                val statement = "${it.field.fieldNameQuoted}=='${it.value?.replace("'", "''")}'"
                val cursor =
                    MainActivity.currentSqlDb.rawQuery("select * from $tableName where $statement", null)
                if (cursor.count > 0) {
                    cursor.close()
                    Toast.makeText(
                        context,
                        context.getString(R.string.editobject_unique_conflict) + " : ${it.field.fieldName}",
                        Toast.LENGTH_LONG
                    ).show()
                    return true
                }
                cursor.close()
            }
        }

        return false
    }


    /**
     * View Holder
     */

    inner class EditViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Built once per holder, so onBindViewHolder and onViewRecycled add and remove the same
         * object.
         */
        val textWatcher: TextWatcher

        init {
            // Looked up once when the holder is created; the watcher then updates this icon for
            // every pair the holder shows.
            val errorIcon = itemView.findViewById<ImageView>(ViewIds.editobject_card_error)

            textWatcher = object : TextWatcher {
                override fun afterTextChanged(p0: Editable?) {}
                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    // adapterPosition ties each edit to the pair now bound to this holder, so the
                    // watcher needs no rebuilding on rebind. A cleared box stores null in value,
                    // while the validator below receives the raw text, which is an empty string.
                    dataPairs[adapterPosition].value = if (p0.isNullOrEmpty()) null else p0.toString()
                    val pair = dataPairs[adapterPosition]

                    // valid holds the latest validity result for the field; onBindViewHolder
                    // and the error icon both read it.
                    pair.field.valid =
                        SqlEditorUtils.isValidFieldValue(
                            context,
                            pair.field,
                            p0.toString()
                        )
                    // The icon updates while typing, with no rebind needed.
                    errorIcon.isSelected = pair.field.valid
                }

                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            }
        }
    }



    /**
     * lifecycle
     */

    fun onPause() {

    }

    /**
     * onPause, onResume and onDestroy have empty bodies, so calling them changes nothing.
     */
    fun onResume() {

    }

    fun onDestroy() {

    }

    /**
     * Passed inside OpenCalendarDialog; onDateSelected receives the chosen date with its offset,
     * and the implementation in onBindViewHolder writes it into that card's text box.
     */
    interface DateSelectListener {
        fun onDateSelected(offsetDateTime: OffsetDateTime)
    }

}
