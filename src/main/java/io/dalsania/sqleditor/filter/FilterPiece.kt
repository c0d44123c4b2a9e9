/*
 * Builds a screen of query cards for one SQLite table, where each card edits one FilterObject, and
 * on the toolbar's execute action turns those objects into a select with AND-joined conditions and
 * an optional ORDER BY. The shared filters list is indexed by each card's tag, so a card and its
 * FilterObject stay paired for the card's whole life. currentTable must be set before any card is
 * created, because createQueryCard dereferences it. The built query is test-run, and only if that
 * succeeds is it passed to MainActivity in a SearchObjects or FilterObjects event.
 */
package io.dalsania.sqleditor.filter

import android.content.Context
import android.database.Cursor
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import com.jaredrummler.materialspinner.MaterialSpinner
import io.dalsania.sqleditor.R
import io.dalsania.sqleditor.R.id as ViewIds
import io.dalsania.sqleditor.activities.MainActivity
import io.dalsania.sqleditor.config.Settings
import io.dalsania.sqleditor.picker.Piece
import io.dalsania.sqleditor.pieces2.TableListAdapter
import io.dalsania.sqleditor.utils.FilterObjects
import io.dalsania.sqleditor.utils.GoBack
import io.dalsania.sqleditor.utils.SearchObjects

/**
 * The init block reads tableList[0] in both modes, so tableList must hold at least one table. A
 * non-null savedFilters rebuilds cards from a list earlier sent out in SearchObjects.
 */
class FilterPiece(context: Context,
                  private val container: ViewGroup,
                  val tableList: ArrayList<TableListAdapter.TableInfo>,
                  val searchMode: Boolean,
                  savedFilters: ArrayList<FilterObject?>?)
    : Piece(context) {

    /**
     * There is one slot per card ever created, in creation order. A removed card leaves null in
     * its slot, so the size only grows until a table change clears it.
     */
    var filters = ArrayList<FilterObject?>()
    /**
     * Set in init before the first card is built, and again whenever the search spinner changes;
     * execute and createQueryCard both use it with !!.
     */
    var currentTable: TableListAdapter.TableInfo? = null


    init {


        inflateView(R.layout.piece_filter, container)

        // The back icon only posts a GoBack event; what happens next is up to MainActivity.
        view.findViewById<ImageView>(ViewIds.toolbar_back)
                .setOnClickListener {
                    MainActivity.instance.onEvent(GoBack("placeholder"))
                }

        view.findViewById<Toolbar>(ViewIds.toolbar_piece_filter).let {
            it.inflateMenu(R.menu.toolbar_filter_piece)
            it.setOnMenuItemClickListener { item: MenuItem ->
                when (item.itemId) {
                    R.id.menu_filter_execute -> {
                        MainActivity.currentSqlDb.execSQL("pragma case_sensitive_like = 1")
                        // When the table has no rowid, NULL is selected in its place, so the
                        // table's own columns always start at result index 1.
                        val selectStart = "select ${if (currentTable!!.hasRowId) "rowid" else "NULL"}, * from ${currentTable!!.tableNameQuoted} where "
                        val filtersWithoutOrder = ArrayList<String>()

                        // Each non-null filter contributes at most one condition, in list order,
                        // and the conditions are later joined with AND.
                        filters.forEach {
                            if(it!=null) {
                                with(it) {
                                    val field = "\"${this.field}\""
                                    // Single quotes are doubled so the value stays inside its string literal
                                    val value = input.replace("'", "''")
                                    // In a LIKE pattern, \, % and _ are escaped to stand for themselves
                                    val like = value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
                                    // For example, CONTAINS on field name with ignoreCase and
                                    // input o'b gives UPPER("name") LIKE UPPER('%o''b%') ESCAPE '\'.
                                    // SQLite uppercases both sides alike. A filterType not listed
                                    // here adds no condition.
                                    when (this.filterType) {
                                        "CONTAINS" ->
                                            if (this.ignoreCase) filtersWithoutOrder.add("UPPER($field) LIKE UPPER('%$like%') ESCAPE '\\'")
                                            else filtersWithoutOrder.add("$field LIKE '%$like%' ESCAPE '\\'")

                                        "ENDS WITH" ->
                                            if (this.ignoreCase) filtersWithoutOrder.add("UPPER($field) LIKE UPPER('%$like') ESCAPE '\\'")
                                            else filtersWithoutOrder.add("$field LIKE '%$like' ESCAPE '\\'")

                                        "STARTS WITH" ->
                                            if (this.ignoreCase) filtersWithoutOrder.add("UPPER($field) LIKE UPPER('$like%') ESCAPE '\\'")
                                            else filtersWithoutOrder.add("$field LIKE '$like%' ESCAPE '\\'")


                                        "=" ->
                                            if (this.ignoreCase) filtersWithoutOrder.add("UPPER($field) = UPPER('$value')")
                                            else filtersWithoutOrder.add("$field = '$value'")

                                        "!=" ->
                                            if (this.ignoreCase) filtersWithoutOrder.add("UPPER($field) != UPPER('$value')")
                                            else filtersWithoutOrder.add("$field != '$value'")

                                        ">" -> filtersWithoutOrder.add("$field > '$value'")
                                        "<" -> filtersWithoutOrder.add("$field < '$value'")

                                        ">=" -> filtersWithoutOrder.add("$field >= '$value'")

                                        "<=" -> filtersWithoutOrder.add("$field <= '$value'")
                                        else -> {}

                                    }

                                }
                            }
                        }

                        // For example, two conditions A and B give "select rowid, * from T where A
                        // AND B".
                        var query = selectStart + filtersWithoutOrder.joinToString(separator = " AND ")
                        // Without any condition the dangling "where" is cut off
                        if (query.trim().endsWith("where"))
                            // This leaves "select ..., * from T " with a trailing space, to which
                            // ORDER BY can still be appended.
                            query = query.substringBeforeLast("where")

                        val filtersWithOrder = ArrayList<String>()
                        // Column index of the current table -> sort direction
                        val sortMap = HashMap<Int, String>()

                        // A second pass builds the ORDER BY terms. Their order follows the filters
                        // list, so an earlier card gets higher sort priority. Sort values other
                        // than ASC and DESC add nothing.
                        filters.forEach {
                            if(it!=null) {
                                val field = "\"${it.field}\""
                                if (it.sort == "ASC" || it.sort == "DESC") {
                                    filtersWithOrder.add("$field ${it.sort}")
                                    // Matching compares the quoted name built above with
                                    // fieldNameQuoted, so both must use the same double-quote form
                                    // for a column to get a sortMap entry.
                                    currentTable!!.fields.forEachIndexed { index, column ->
                                        if (column.fieldNameQuoted == field) sortMap[index] = it.sort
                                    }
                                }
                            }
                        }

                        if (filtersWithOrder.size > 0)
                            // joinToString's default separator ", " gives, for example, ORDER BY
                            // "a" ASC, "b" DESC.
                            query += " ORDER BY " + filtersWithOrder.joinToString()

                        Toast.makeText(context, query, Toast.LENGTH_SHORT).show()

                        var cursor: Cursor? = null
                        try {
                            // A bad query, such as one naming an unknown column, throws here. Its
                            // message is shown, cursor stays null, and no event is sent.
                            cursor = MainActivity.currentSqlDb.rawQuery(query, emptyArray<String>())
                        }catch (e: Exception){
                            Toast.makeText(context, e.message ?: "Undefined error" , Toast.LENGTH_SHORT).show()
                        }

                        if(cursor!=null) {
                            // The cursor is closed unread; only the query text and sort map leave
                            // this piece.
                            cursor.close()

                            if (searchMode) {
                                // The same filters list, null slots included, is passed on, so it
                                // can come back later as savedFilters with indices intact.
                                MainActivity.instance.onEvent(SearchObjects(currentTable!!, query, sortMap, filters))
                            } else {
                                MainActivity.instance.onEvent(FilterObjects(query, sortMap))
                            }
                        }
                    }
                }
                // Every menu item is reported as handled, including ids not matched above.
                true
            }

            if (searchMode) {
                view.findViewById<TextView>(ViewIds.toolbar_piece_filter_title).text = context.getString(R.string.search)

                val tableNames = ArrayList<String>()
                tableList.forEach { tableNames.add(it.tableName) }
                view.findViewById<MaterialSpinner>(ViewIds.piece_filter_spinner_from).setItems(tableNames)


                // The first table is preselected to match the spinner's first item.
                currentTable = tableList[0]

                // Changing table clears both filters and the cards. Clearing is needed because
                // tags index filters, and the fresh card must get tag 0 and fields of the new
                // table.
                view.findViewById<MaterialSpinner>(ViewIds.piece_filter_spinner_from).setOnItemSelectedListener { _, position, _, _ ->
                    currentTable = tableList[position]
                    filters.clear()
                    view.findViewById<LinearLayout>(ViewIds.piece_filter_linear).let {
                        it.removeAllViews()
                        it.addView(createQueryCard())
                    }
                }

            } else {
                view.findViewById<TextView>(ViewIds.toolbar_piece_filter_title).text = context.getString(R.string.filter)

                view.findViewById<MaterialSpinner>(ViewIds.piece_filter_spinner_from).let {
                    // Filter mode is bound to the first table: the spinner lists only that table
                    // and is disabled.
                    it.setItems(listOf(tableList[0].tableName))

                }

                currentTable = tableList[0]
                view.findViewById<MaterialSpinner>(ViewIds.piece_filter_spinner_from).isEnabled = false
            }


            // With nothing saved, the screen starts with one default card.
            if (savedFilters == null)
                view.findViewById<LinearLayout>(ViewIds.piece_filter_linear)
                        .addView(createQueryCard())
            else {
                savedFilters.forEachIndexed { index, filterObject ->

                    if(filterObject==null) filters.add(null)
                    else{
                        val card = createQueryCard()

                        // The spinner is set by matching field names. If no name matches, no index
                        // is set, but the saved object still keeps its own field.
                        currentTable!!.fields.forEachIndexed{ fIndex, field ->
                            if(filterObject.field==field.fieldName){
                                card.findViewById<MaterialSpinner>(ViewIds.piece_filter_spinner_fieldname).setSelectedIndex(fIndex)
                            }
                        }

                        Settings.searchOperators.forEachIndexed{ fIndex, query ->
                            if(filterObject.filterType==query){
                                card.findViewById<MaterialSpinner>(ViewIds.piece_filter_spinner_query).let {
                                    it.setSelectedIndex(fIndex)


                                    val input = card.findViewById<EditText>(ViewIds.piece_filter_input)
                                    // Operator index 0 takes no input text, so the input box is
                                    // hidden, the same rule createQueryCard applies on selection.
                                    if (fIndex == 0) {
                                        input.visibility = View.GONE
                                    } else {
                                        input.visibility = View.VISIBLE
                                    }
                                }

                            }
                        }

                        Settings.sortOrders.forEachIndexed{ fIndex, sort ->
                            if(filterObject.sort==sort){
                                card.findViewById<MaterialSpinner>(ViewIds.piece_filter_spinner_sort).let {
                                    it.setSelectedIndex(fIndex)

                                }
                            }
                        }

                        card.findViewById<AppCompatCheckBox>(ViewIds.piece_filter_ignorecase_checkbox).apply {
                            isChecked = filterObject.ignoreCase
                        }

                        // Setting the text fires the card's TextWatcher, which writes into the
                        // default object. That object is replaced at 244 by the saved one, which
                        // already holds this input.
                        card.findViewById<EditText>(ViewIds.piece_filter_input).setText(filterObject.input)


                        view.findViewById<LinearLayout>(ViewIds.piece_filter_linear)
                                .addView(card)




                    }
                    // From here on, the card's listeners edit the saved object itself, since they
                    // look it up through filters[tag].
                    filters[index] = filterObject

                }
            }

            // Each press appends one card and, through createQueryCard, one default FilterObject.
            view.findViewById<View>(ViewIds.piece_filter_add_button).setOnClickListener {
                view.findViewById<LinearLayout>(ViewIds.piece_filter_linear)
                        .addView(createQueryCard())
            }


        }






    }

    /**
     * Inflates a card without attaching it; the caller adds it to the list layout. As a side
     * effect, it appends a matching default FilterObject to filters.
     */
    fun createQueryCard(): CardView {
        val card = LayoutInflater.from(context).inflate(R.layout.piece_filter_card_query,
                view.findViewById<LinearLayout>(ViewIds.piece_filter_linear), false) as CardView

        // The tag is this card's index in filters, taken before filters.add below appends its
        // FilterObject, so both stay aligned. Removed cards leave a null slot rather than shrinking
        // the list, so later tags stay valid.
        card.tag=filters.size

        // The lookup is by name: if two tables share a name, the last wins, and !! throws if none
        // matches.
        val tableInfo = tableList.lastOrNull { it.tableName == currentTable!!.tableName }!!

        val fieldNames = ArrayList<String>()
        // Labels read like "name (TEXT)". Spinner positions equal indices in tableInfo.fields,
        // which the listener below relies on.
        tableInfo.fields.forEach { fieldNames.add("${it.fieldName} (${it.typeName})") }

        card.findViewById<MaterialSpinner>(ViewIds.piece_filter_spinner_fieldname).apply {

            setItems(fieldNames)
        }

        card.findViewById<MaterialSpinner>(ViewIds.piece_filter_spinner_fieldname).setOnItemSelectedListener { _, position, _, _ ->

            val tag = card.tag as Int
            // The safe call skips slots that are already null.
            filters[tag]?.field=tableInfo.fields[position].fieldName
        }


        card.findViewById<MaterialSpinner>(ViewIds.piece_filter_spinner_query).apply {

            setItems(Settings.searchOperators)
        }

        val input = card.findViewById<EditText>(ViewIds.piece_filter_input)
        // The input starts hidden to match the default operator at index 0.
        input.visibility = View.GONE

        card.findViewById<MaterialSpinner>(ViewIds.piece_filter_spinner_query).setOnItemSelectedListener { _, position, _, _ ->
            val tag = card.tag as Int
            // The stored string is the operator text that execute's when matches, so a label
            // missing from that when adds no condition.
            filters[tag]?.filterType = Settings.searchOperators[position]

            if(position==0){
                input.visibility= View.GONE
            }
            else{
                input.visibility = View.VISIBLE
            }


        }


        card.findViewById<MaterialSpinner>(ViewIds.piece_filter_spinner_sort).apply {

            setItems(Settings.sortOrders)
        }

        card.findViewById<MaterialSpinner>(ViewIds.piece_filter_spinner_sort).setOnItemSelectedListener { _, position, _, _ ->
            val tag =card.tag as Int

            filters[tag]?.let{
                it.sort= Settings.sortOrders[position]
            }
        }

        card.findViewById<AppCompatCheckBox>(ViewIds.piece_filter_ignorecase_checkbox).apply {

            // A click fires after the checkbox has toggled, so isChecked already holds the new
            // value.
            setOnClickListener {
                val tag = card.tag as Int
                this@FilterPiece.filters[tag]?.let {
                    it.ignoreCase = card.findViewById<AppCompatCheckBox>(ViewIds.piece_filter_ignorecase_checkbox).isChecked
                }
            }
        }

        card.findViewById<TextView>(ViewIds.piece_ignorecase_text).setOnClickListener {
            // Setting isChecked in code does not fire the checkbox's click listener, so this label
            // handler writes ignoreCase itself after toggling.
            card.findViewById<AppCompatCheckBox>(ViewIds.piece_filter_ignorecase_checkbox).isChecked = !card.findViewById<AppCompatCheckBox>(ViewIds.piece_filter_ignorecase_checkbox).isChecked
            val tag = card.tag as Int
            filters[tag]?.let {
                it.ignoreCase = card.findViewById<AppCompatCheckBox>(ViewIds.piece_filter_ignorecase_checkbox).isChecked
            }
        }

        // The default is the first operator, the first field and the first sort order. A table
        // with no fields makes fields[0] throw.
        val filter = FilterObject(Settings.searchOperators[0], tableInfo.fields[0].fieldName, Settings.sortOrders[0])
        // This is appended after the tag was taken, so filters[tag] is exactly this object.
        filters.add(filter)

        card.findViewById<ImageView>(ViewIds.piece_filter_query_remove)
                .setOnClickListener {
                    // The card leaves the layout, but its slot is set to null rather than removed,
                    // so other cards' tags still point to their own objects.
                    view.findViewById<LinearLayout>(ViewIds.piece_filter_linear).removeView(card)
                    val tag =card.tag as Int
                    filters[tag]=null
                }

        card.findViewById<EditText>(ViewIds.piece_filter_input).addTextChangedListener(
        object: TextWatcher{
            override fun afterTextChanged(p0: Editable?) {}
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val tag = card.tag as Int
                filters[tag]?.let {
                    // The whole current text is stored on each change; escaping happens only when
                    // the query is built.
                    it.input = s.toString()
                }
            }

        })




        return card

    }


    /**
     * filterType holds one of Settings.searchOperators, field holds an unquoted column name, and
     * sort holds one of Settings.sortOrders. input keeps the raw text typed by the user.
     */
    data class FilterObject(var filterType: String,
                            var field: String,
                            var sort: String,
                            var input: String = "",
                            val secondInput: String = "",
                            var ignoreCase: Boolean = false)
}
