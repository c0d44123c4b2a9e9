/*
 * Exercises the table screens against small SQLite files: the table list, the sortable grid, the
 * edit cards, the date dialog, row selection and deletion, filters, search and freeform SQL. Most
 * tests open the shop database through openShop, while others build their own file with makeDb to
 * cover blobs, composite WITHOUT ROWID keys, wide tables or many rows. Touches are aimed by
 * computing coordinates from TableGrid's header height, row height and column offsets. Each result
 * is checked twice, once in the grid's cursor and once by querying the file directly, where each
 * row comes back as its values joined with "|".
 */
package io.dalsania.sqleditor

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.jaredrummler.materialspinner.MaterialSpinner
import io.dalsania.sqleditor.activities.MainActivity
import io.dalsania.sqleditor.utils.DateTimePicker.DateTimePickerAdapter
import io.dalsania.sqleditor.utils.TableGrid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.Instant
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneOffset

class TableTest : AppTestBase() {

    /**
     * Set only by openShop; tests that open a makeDb file never set it, and reading it there would
     * throw UninitializedPropertyAccessException.
     */
    private lateinit var path: String

    private fun openShop() {
        path = shopDb()
        start()
        openDb(path)
    }

    private fun openTable(name: String) {
        // Finds the table-list row by its visible name and clicks it, which opens that table's
        // grid.
        click(row(view(R.id.piece_objectlist_recyclerview), name))
    }

    private fun grid(): TableGrid = view(R.id.piece_tableview_tablegrid)

    /**
     * Walks the grid's cursor from the first row to the last and reads one column as strings,
     * leaving the cursor on the last row; SQL NULL comes back as null, and a grid without data
     * throws at the !!.
     */
    private fun column(grid: TableGrid, index: Int): List<String?> {
        val cursor = grid.data!!
        return (0 until cursor.count).map { cursor.moveToPosition(it); cursor.getString(index) }
    }

    /**
     * Aims one pixel inside the column's left edge, so the tap lands in that column and not on the
     * boundary, at half the header height. Example: an offset of 200 with a 40 px header taps
     * (201, 20).
     */
    private fun tapHeader(grid: TableGrid, column: Int) = tap(grid, grid.rowXOffsets[column] + 1, grid.headerHeight / 2)

    /**
     * Taps the first column at the vertical middle of the row, below the header. Example: with a
     * 40 px header and 30 px rows, row 1 is tapped at y = 40 + 30 × 1.5 = 85.
     */
    private fun tapRow(grid: TableGrid, row: Int) = tap(grid, grid.rowXOffsets[0] + 1, grid.headerHeight + grid.rowHeight * (row + 0.5f))

    private fun longPressRow(grid: TableGrid, row: Int) = longPress(grid, 10f, grid.headerHeight + grid.rowHeight * (row + 0.5f))

    /**
     * Edit cards are found by their title, which reads as column name, declared type, then [key]
     * and [nullable] flags.
     */
    private fun card(title: String): View = row(view(R.id.editobject_recyclerview), title)

    private fun type(card: View, text: String) = card.findViewById<EditText>(R.id.editobject_card_edittext).setText(text)

    /**
     * The position in the dropdown list is looked up by matching the item, not assumed equal to
     * index, and the assertion checks that the click maps back to the requested index.
     */
    private fun pick(spinner: MaterialSpinner, index: Int) {
        val item = spinner.getItems<Any>()[index]
        spinner.listView.performItemClick(null, (0 until spinner.listView.adapter.count).first { spinner.listView.adapter.getItem(it) == item }, 0)
        assertEquals(index, spinner.selectedIndex)
    }

    @Test
    fun tableListShowsCountsAndTheLocation() {
        openShop()
        // containsAll checks only that both numbers appear in the row, not their order or which
        // label each sits under.
        assertTrue(texts(row(view(R.id.piece_objectlist_recyclerview), "orders")).containsAll(listOf("4", "3")))
        assertTrue(texts(row(view(R.id.piece_objectlist_recyclerview), "customers")).containsAll(listOf("3", "2")))
        click(view(R.id.toolbar_piece_objectlist_dblocation))
        // The location dialog's message must be exactly the path the file was opened from.
        assertEquals(path, shadowOf(dialog()).message.toString())
    }

    @Test
    fun tableViewShowsRowsAndSortsByHeader() {
        openShop()
        openTable("orders")
        assertEquals("3 rows", view<TextView>(R.id.toolbar_piece_tableview_rownumber).text.toString())
        // Tapping header 2 must order the values read from cursor column 3, so header and cursor
        // indexes differ by one here. The first tap sorts ascending and the second reverses it.
        tapHeader(grid(), 2)
        assertEquals(listOf("3.25", "9.5", "12.5"), column(grid(), 3))
        tapHeader(grid(), 2)
        assertEquals(listOf("12.5", "9.5", "3.25"), column(grid(), 3))
        // A table WITHOUT ROWID
        activity.onBackPressed()
        openTable("tags")
        assertEquals("2 rows", view<TextView>(R.id.toolbar_piece_tableview_rownumber).text.toString())
        tapHeader(grid(), 1)
        assertEquals(listOf("b", "a"), column(grid(), 1))
    }

    @Test
    fun editingARowSavesItAndAnInvalidValueIsRefused() {
        openShop()
        openTable("orders")
        tapRow(grid(), 0)
        // Text in an INTEGER field makes the save stop with a toast, and the next save only goes
        // through once the field is corrected.
        type(card("customer (INTEGER) [nullable]"), "abc")
        menu(R.id.toolbar_piece_editobject, R.id.menu_editobject_save)
        assertEquals(app.getString(R.string.editobject_save_invalidfields), toast())
        type(card("customer (INTEGER) [nullable]"), "2")
        type(card("note (TEXT) [nullable]"), "changed")
        menu(R.id.toolbar_piece_editobject, R.id.menu_editobject_save)
        // The file and the grid must both show the edit; cursor column 4 is the note.
        assertEquals(listOf("1|2|9.5|changed"), query("select * from orders where id = 1"))
        assertEquals("changed", column(grid(), 4)[0])
        // Declared types show their values and a NULL cell stays NULL
        activity.onBackPressed()
        openTable("tags")
        tapRow(grid(), 0)
        assertEquals("2020-01-01 10:00", card("since (TEXT) [nullable]").findViewById<EditText>(R.id.editobject_card_edittext).text.toString())
        type(card("uses (INTEGER) [nullable]"), "7")
        menu(R.id.toolbar_piece_editobject, R.id.menu_editobject_save)
        // Only uses changes: the NULL fourth column is still NULL, which the query prints as
        // "null", and row b is untouched.
        assertEquals(listOf("a|7|2020-01-01 10:00|null", "b|2|2021-06-01 08:00|1.5"), query("select * from tags"))
    }

    @Test
    fun savingAnEditKeepsBlobsAndOtherRows() {
        start()
        // Each table covers one key case: a text key with a blob column, a blob primary key, and a
        // two-column WITHOUT ROWID key with a separate unique column.
        openDb(makeDb("blobs.db",
                "create table files(name text primary key, data blob, note text)", "insert into files values ('a', x'0102', 'old')",
                "create table bins(k blob primary key, v text)", "insert into bins values (x'01', 'one'), (x'02', 'two')",
                "create table pairs(a text, b text, u text unique, primary key(a, b)) without rowid",
                "insert into pairs values ('x', '1', 'p'), ('x', '2', 'q')"))
        // A blob column left unchanged keeps its bytes
        openTable("files")
        tapRow(grid(), 0)
        type(card("note (TEXT) [nullable]"), "new")
        menu(R.id.toolbar_piece_editobject, R.id.menu_editobject_save)
        // hex() turns the blob into text, so an unchanged value reads back as 0102.
        assertEquals(listOf("a|0102|new"), query("select name, hex(data), note from files"))
        // A blob key leaves the row to its rowid
        activity.onBackPressed()
        openTable("bins")
        tapRow(grid(), 0)
        type(card("v (TEXT) [nullable]"), "uno")
        menu(R.id.toolbar_piece_editobject, R.id.menu_editobject_save)
        // Ordering by rowid shows that only the first row changed, even though its key is a blob.
        assertEquals(listOf("uno", "two"), query("select v from bins order by rowid"))
        // A unique clash with a row that shares one key column is reported, and declining keeps both rows
        activity.onBackPressed()
        openTable("pairs")
        // Row 1 is ('x', '2', 'q'), and setting u to 'p' clashes with ('x', '1', 'p'), which
        // shares a = 'x'. The save must report the clash, and declining it must leave both rows as
        // they were.
        tapRow(grid(), 1)
        type(card("u (TEXT) [nullable]"), "p")
        menu(R.id.toolbar_piece_editobject, R.id.menu_editobject_save)
        assertTrue(toast()!!.startsWith(app.getString(R.string.editobject_unique_conflict)))
        dialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(listOf("x|1|p", "x|2|q"), query("select * from pairs"))
    }

    @Test
    fun aClearedFieldStaysEmptyWhenItsCardComesBack() {
        start()
        // Forty text columns give 40 cards, more than fit on screen, so scrolling to the end and
        // back makes the list rebind the first card.
        openDb(makeDb("wide.db", "create table wide(${(0 until 40).joinToString { "c$it text" }})",
                "insert into wide values (${(0 until 40).joinToString { "'v$it'" }})"))
        openTable("wide")
        tapRow(grid(), 0)
        type(card("c0 (TEXT) [nullable]"), "")
        val cards = view<RecyclerView>(R.id.editobject_recyclerview)
        cards.scrollToPosition(39)
        row(cards, "c39 (TEXT) [nullable]")
        cards.scrollToPosition(0)
        // After the rebind, the cleared c0 card must still show empty and not the stored 'v0'.
        assertEquals("", card("c0 (TEXT) [nullable]").findViewById<EditText>(R.id.editobject_card_edittext).text.toString())
    }

    @Test
    fun addingARowInsertsIt() {
        openShop()
        openTable("orders")
        menu(R.id.toolbar_piece_tableview, R.id.menu_tableview_add)
        type(card("id (INTEGER) [key] [nullable]"), "4")
        type(card("customer (INTEGER) [nullable]"), "2")
        type(card("total (REAL) [nullable]"), "1.5")
        type(card("note (TEXT) [nullable]"), "fourth")
        menu(R.id.toolbar_piece_editobject, R.id.menu_editobject_save)
        assertEquals(listOf("4|2|1.5|fourth"), query("select * from orders where id = 4"))
        // The grid's cursor must grow to 4 rows without reopening the table.
        assertEquals(4, grid().data!!.count)
        // An empty autoincrement key takes the next id
        activity.onBackPressed()
        openTable("customers")
        menu(R.id.toolbar_piece_tableview, R.id.menu_tableview_add)
        // Only name is typed; the empty id must come out as 3, the next value, and the third
        // column as NULL.
        type(card("name (TEXT)"), "Cy")
        menu(R.id.toolbar_piece_editobject, R.id.menu_editobject_save)
        assertEquals(listOf("3|Cy|null"), query("select * from customers where name = 'Cy'"))
        assertEquals(3, grid().data!!.count)
    }

    @Test
    fun theDateDialogWritesThePickedDateWithItsOffset() {
        openShop()
        openTable("orders")
        tapRow(grid(), 0)
        val note = card("note (TEXT) [nullable]")
        click(note.findViewById(R.id.editobject_card_calendar_button))
        val spinner = view<AppCompatSpinner>(R.id.datetimepicker_spinner)
        val device = OffsetDateTime.now().offset
        // ZoneOffset.UTC's id is "Z", so the spinner's label for a UTC device is spelled out
        // separately.
        assertEquals(if (device == ZoneOffset.UTC) "UTC+00:00" else "UTC${device.id}", spinner.selectedItem)
        val index = (0 until spinner.adapter.count).first { spinner.adapter.getItem(it) == "UTC+05:30" }
        spinner.setSelection(index)
        idle()
        val pager = view<ViewPager>(R.id.datetimepicker_viewpager)
        // Measuring with unspecified specs and laying out at 480 × 800 creates the pager's pages,
        // so its pickers exist before they are set.
        pager.measure(0, 0)
        pager.layout(0, 0, 480, 800)
        val pages = pager.adapter as DateTimePickerAdapter
        // DatePicker months count from 0, so this is 2 January 2020.
        pages.datePicker.updateDate(2020, 0, 2)
        pages.timePicker.hour = 10
        pages.timePicker.minute = 30
        click(view(R.id.datetimepicker_ok))
        // The field receives epoch milliseconds. Read back at +05:30 they must give the same
        // wall-clock fields that were picked, which means 2020-01-02 10:30+05:30, or 05:00 UTC,
        // was stored.
        val picked = Instant.ofEpochMilli(note.findViewById<EditText>(R.id.editobject_card_edittext).text.toString().toLong())
                .atOffset(ZoneOffset.ofHoursMinutes(5, 30))
        assertEquals(listOf(2020, 1, 2, 10, 30), listOf(picked.year, picked.monthValue, picked.dayOfMonth, picked.hour, picked.minute))
        // OK must also clear the activity's reference to the dialog.
        assertEquals(null, activity.datetimepickerDialog)
    }

    @Test
    fun longClickSelectsRowsAndDeletesThem() {
        openShop()
        openTable("orders")
        // A long press opens the selection toolbar with row 1 chosen; a header tap must add
        // nothing, a row tap adds one, and Select marks all three rows.
        longPressRow(grid(), 1)
        assertEquals(View.VISIBLE, view<View>(R.id.toolbar_piece_tableview_longclick).visibility)
        assertEquals("1 selected", view<TextView>(R.id.toolbar_piece_tableview_longclick_title).text.toString())
        // The header selects no row
        tapHeader(grid(), 0)
        assertEquals("1 selected", view<TextView>(R.id.toolbar_piece_tableview_longclick_title).text.toString())
        tapRow(grid(), 2)
        assertEquals("2 selected", view<TextView>(R.id.toolbar_piece_tableview_longclick_title).text.toString())
        menu(R.id.toolbar_piece_tableview_longclick, R.id.menu_tableview_longclick_select)
        assertEquals("3 selected", view<TextView>(R.id.toolbar_piece_tableview_longclick_title).text.toString())
        menu(R.id.toolbar_piece_tableview_longclick, R.id.menu_tableview_longclick_delete)
        // The delete waits for confirmation in the dialog; afterwards both the file and the grid
        // are empty.
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("0"), query("select count(*) from orders"))
        assertEquals(0, grid().data!!.count)
        activity.onBackPressed()
        openTable("tags")
        // A table WITHOUT ROWID deletes by its key, so removing row 0 ('a') must leave only 'b'.
        longPressRow(grid(), 0)
        menu(R.id.toolbar_piece_tableview_longclick, R.id.menu_tableview_longclick_delete)
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("b"), query("select name from tags"))
    }

    @Test
    fun aFilterNarrowsTheGridAndReopensWithItsCard() {
        openShop()
        openTable("orders")
        menu(R.id.toolbar_piece_tableview, R.id.menu_tableview_filter)
        val card = view<LinearLayout>(R.id.piece_filter_linear).getChildAt(0)
        pick(card.findViewById(R.id.piece_filter_spinner_fieldname), 2)
        pick(card.findViewById(R.id.piece_filter_spinner_query), 6)
        card.findViewById<EditText>(R.id.piece_filter_input).setText("5")
        menu(R.id.toolbar_piece_filter, R.id.menu_filter_execute)
        // The filter must leave only the rows with ids 1 and 3 in the grid.
        assertEquals(listOf("1", "3"), column(grid(), 0))
        menu(R.id.toolbar_piece_tableview, R.id.menu_tableview_filter)
        // Reopening the filter must bring back the card as it was executed, including its value.
        assertEquals("5", view<LinearLayout>(R.id.piece_filter_linear).getChildAt(0).findViewById<EditText>(R.id.piece_filter_input).text.toString())
        activity.onBackPressed()
        // The first Back closes the reopened filter and the second leaves the grid for the table
        // list.
        activity.onBackPressed()
        openTable("tags")
        menu(R.id.toolbar_piece_tableview, R.id.menu_tableview_filter)
        val tagCard = view<LinearLayout>(R.id.piece_filter_linear).getChildAt(0)
        pick(tagCard.findViewById(R.id.piece_filter_spinner_query), 1)
        tagCard.findViewById<EditText>(R.id.piece_filter_input).setText("b")
        menu(R.id.toolbar_piece_filter, R.id.menu_filter_execute)
        assertEquals(listOf("b"), column(grid(), 1))
    }

    @Test
    fun aFilterAfterScrollingFarDownShowsAndOpensItsFirstRows() {
        start()
        openDb(makeDb("many.db", "create table nums(v integer)",
                "insert into nums with recursive c(x) as (select 1 union all select x + 1 from c limit 300) select x from c"))
        openTable("nums")
        val now = SystemClock.uptimeMillis()
        // A drag from y = 300 to y = -20000 over two seconds, with all events sharing one down
        // time, scrolls the grid far down before the filter runs.
        grid().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 300f, 0))
        grid().dispatchTouchEvent(MotionEvent.obtain(now, now + 2000, MotionEvent.ACTION_MOVE, 10f, -20000f, 0))
        grid().dispatchTouchEvent(MotionEvent.obtain(now, now + 2000, MotionEvent.ACTION_UP, 10f, -20000f, 0))
        val screen = Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888))
        // Drawing after the scroll renders the scrolled state, so the filtered grid has to start
        // again from its own top.
        grid().draw(screen)
        menu(R.id.toolbar_piece_tableview, R.id.menu_tableview_filter)
        val card = view<LinearLayout>(R.id.piece_filter_linear).getChildAt(0)
        pick(card.findViewById(R.id.piece_filter_spinner_query), 8)
        card.findViewById<EditText>(R.id.piece_filter_input).setText("3")
        menu(R.id.toolbar_piece_filter, R.id.menu_filter_execute)
        grid().draw(screen)
        // The first row of the filtered grid must open the row whose v is 1, not a row at the old
        // scroll depth.
        tapRow(grid(), 0)
        assertEquals("1", card("v (INTEGER) [nullable]").findViewById<EditText>(R.id.editobject_card_edittext).text.toString())
    }

    @Test
    fun searchFromTheTableListOpensTheMatchingRows() {
        openShop()
        menu(R.id.toolbar_piece_objectlist, R.id.menu_objectlist_search)
        // The source spinner chooses the table the search runs in, and its field list follows from
        // that choice.
        pick(view(R.id.piece_filter_spinner_from), 1)
        val card = view<LinearLayout>(R.id.piece_filter_linear).getChildAt(0)
        pick(card.findViewById(R.id.piece_filter_spinner_fieldname), 3)
        pick(card.findViewById(R.id.piece_filter_spinner_query), 3)
        card.findViewById<EditText>(R.id.piece_filter_input).setText("ir")
        menu(R.id.toolbar_piece_filter, R.id.menu_filter_execute)
        // Lets the search finish on the main looper before the grid is read.
        idle()
        // Only the rows whose note is 'first' or 'third' must remain, read from cursor column 4.
        assertEquals(listOf("first", "third"), column(grid(), 4))
        // Back on the search, now in a table WITHOUT ROWID
        activity.onBackPressed()
        pick(view(R.id.piece_filter_spinner_from), 2)
        val tagCard = view<LinearLayout>(R.id.piece_filter_linear).getChildAt(0)
        pick(tagCard.findViewById(R.id.piece_filter_spinner_query), 1)
        tagCard.findViewById<EditText>(R.id.piece_filter_input).setText("a")
        menu(R.id.toolbar_piece_filter, R.id.menu_filter_execute)
        idle()
        assertEquals(listOf("a"), column(grid(), 1))
    }

    @Test
    fun freeformSqlShowsResultsRowsAffectedAndErrors() {
        openShop()
        menu(R.id.toolbar_piece_objectlist, R.id.menu_objectlist_freeform)
        view<EditText>(R.id.piece_freeform_input_edittext).setText("select name from customers")
        click(view(R.id.piece_freeform_input_execute_button))
        // A select shows its result grid with its row count; Back returns to the input.
        assertEquals("2 rows", view<TextView>(R.id.toolbar_piece_freeform_display_rownumber).text.toString())
        assertEquals(listOf("Ada", "Bob"), column(view(R.id.piece_freeform_display_datagrid), 0))
        activity.onBackPressed()
        view<EditText>(R.id.piece_freeform_input_edittext).setText("update orders set note = 'x'")
        click(view(R.id.piece_freeform_input_execute_button))
        // Statements that return no rows report how many rows they changed, here all 3 orders.
        assertEquals("3 rows affected", view<TextView>(R.id.piece_freeform_input_feedback).text.toString())
        view<EditText>(R.id.piece_freeform_input_edittext).setText("selec nothing")
        click(view(R.id.piece_freeform_input_execute_button))
        // A malformed statement shows SQLite's error text in the feedback line and does not throw.
        assertTrue(view<TextView>(R.id.piece_freeform_input_feedback).text.contains("syntax error"))
        // A line break after the keyword, and a header tap on a result that ends in LIMIT
        view<EditText>(R.id.piece_freeform_input_edittext).setText("select\nname from customers limit 1")
        // A line break right after select must still be treated as a query, and sorting by a
        // header must keep the LIMIT 1, so only 'Ada' remains.
        click(view(R.id.piece_freeform_input_execute_button))
        tapHeader(view(R.id.piece_freeform_display_datagrid), 0)
        assertEquals(listOf("Ada"), column(view(R.id.piece_freeform_display_datagrid), 0))
    }
}
