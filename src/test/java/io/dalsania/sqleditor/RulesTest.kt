/*
 * Checks the rules behind the editor through the running app: schema reading, saving edited rows
 * with key and unique conflicts, the filter screen's SQL, row deletion in the grid, field value
 * checks, the data root lookup, the date time picker and directory listing. Most tests open a
 * database with openDb and read the outcome back with query, from toasts or from dialogs, so they
 * inspect the app's own handle. save feeds the edit screen the current row and overwrites it with
 * the given values before pressing save.
 */
package io.dalsania.sqleditor

import android.content.DialogInterface
import android.widget.TextView
import io.dalsania.sqleditor.activities.MainActivity
import io.dalsania.sqleditor.activities.MyApplication
import io.dalsania.sqleditor.config.Settings
import io.dalsania.sqleditor.editobject.EditObjectAdapter.EditPair
import io.dalsania.sqleditor.filter.FilterPiece.FilterObject
import io.dalsania.sqleditor.pieces2.TableListAdapter.TableInfo
import io.dalsania.sqleditor.utils.AppPreferences
import io.dalsania.sqleditor.utils.ColumnInfo
import io.dalsania.sqleditor.utils.DateTimePicker.DateTimePicker
import io.dalsania.sqleditor.utils.OpenFilter
import io.dalsania.sqleditor.utils.OpenEditObject
import io.dalsania.sqleditor.utils.RootFileUtils
import io.dalsania.sqleditor.utils.SqlEditorUtils
import io.dalsania.sqleditor.utils.TableGrid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneOffset
import org.threeten.bp.temporal.Temporal
import java.io.File
import java.nio.file.Files

class RulesTest : AppTestBase() {

    /**
     * Re-reads the schema from the open handle and keys it by table name.
     */
    private fun tables(): Map<String, TableInfo> = SqlEditorUtils.readTables(MainActivity.currentSqlDb).associateBy { it.tableName }

    @Test
    fun tableInfoReadsAffinityUniqueIndexesRowidAndKeys() {
        start()
        // Each table covers one rule: a quoted odd name with mixed declared types, a composite key
        // without rowid, and an AUTOINCREMENT key.
        openDb(makeDb("kinds.db",
                "create table \"odd \"\"name\"(a VARCHAR(10) not null, b DOUBLE, c, d BLOB, e DECIMAL, f BIGINT, unique(a, b))",
                "create table pairs(k1 text, k2 text, v text, primary key(k1, k2)) without rowid",
                "create table counter(id integer primary key autoincrement, n int)"))
        val t = tables()
        val odd = t.getValue("odd \"name")
        assertEquals("\"odd \"\"name\"", odd.tableNameQuoted)
        // NUMERIC affinity (DECIMAL) keeps text, so it is edited as TEXT; the editor reads typeName
        assertEquals(listOf("TEXT", "REAL", "BLOB", "BLOB", "TEXT", "INTEGER"), odd.fields.map { it.type })
        assertEquals(odd.fields.map { it.type }, odd.fields.map { it.typeName })
        // a is NOT NULL, b has no constraint.
        assertEquals(listOf(false, true), odd.fields.take(2).map { it.nullable })
        // The table-level unique(a, b) is one index listing both columns in order.
        assertEquals(listOf(listOf("a", "b")), odd.uniqueIndices)
        assertTrue(odd.hasRowId)
        // There is no key column, so hasPrimaryKeys is false even though a unique index exists.
        assertFalse(odd.hasPrimaryKeys)
        val pairs = t.getValue("pairs")
        assertFalse(pairs.hasRowId)
        // Both columns of the composite key count as unique; v does not.
        assertEquals(listOf(true, true, false), pairs.fields.map { it.unique })
        assertTrue(t.getValue("counter").fields[0].autoIncrement)
        // sqlite_sequence, created for the AUTOINCREMENT table, is dropped by the sqlite_ prefix
        // rule.
        assertFalse(t.containsKey("sqlite_sequence"))
    }

    private fun customers(): TableInfo {
        start()
        openDb(shopDb())
        return tables().getValue("customers")
    }

    /**
     * Builds one pair per column from the current row split on |. Values are null when rowId is
     * null or no row matches. It then opens the editor, as a new row when rowId is null, sets the
     * given values in column order and saves. It always reads from customers, so it only suits
     * that table.
     */
    private fun save(table: TableInfo, rowId: Long?, vararg values: String?) {
        val pairs = ArrayList(table.fields.mapIndexed { i, f -> EditPair(f, query("select * from customers where rowid = $rowId").firstOrNull()?.split("|")?.get(i)) })
        activity.onEvent(OpenEditObject(rowId, pairs, table, rowId == null))
        values.forEachIndexed { i, v -> pairs[i].value = v }
        menu(R.id.toolbar_piece_editobject, R.id.menu_editobject_save)
    }

    @Test
    fun saveUpdatesByKeyMovesAChangedKeyAndReportsUniqueConflicts() {
        val table = customers()
        // Changing key 2 to 7 moves the row rather than adding one, as the two-row result shows.
        save(table, 1, "1", "Ada L", "ada@example.com")
        save(table, 2, "7", "Bob", "bob@example.com")
        assertEquals(listOf("1|Ada L|ada@example.com", "7|Bob|bob@example.com"), query("select * from customers order by id"))
        // A new key that exists asks first; confirming replaces that row
        save(table, 7, "1", "Bob", "bob@example.com")
        assertEquals(app.getString(R.string.editobject_new_pk_conflict_title), shadow(dialog()).title)
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(app.getString(R.string.editobject_force_save_title), shadow(dialog()).title)
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("1|Bob|bob@example.com"), query("select * from customers order by id"))
    }

    @Test
    fun aUniqueConflictWarnsWithWarningsOnAndForcesWithThemOff() {
        val table = customers()
        // Giving row 2 the email of row 1 breaks the UNIQUE email column.
        save(table, 2, "2", "Bob", "ada@example.com")
        assertTrue(toast()!!.startsWith(app.getString(R.string.editobject_unique_conflict)))
        assertEquals(app.getString(R.string.editobject_force_save_title), shadow(dialog()).title)
        // Declining the forced save leaves both rows.
        dialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(2, query("select * from customers").size)
        // With warnings off, the same save goes straight through and replaces the conflicting row.
        AppPreferences.instance.putValue(Settings.editWarningsOn, false)
        save(table, 2, "2", "Bob", "ada@example.com")
        assertEquals(listOf("2|Bob|ada@example.com"), query("select * from customers"))
    }

    private fun shadow(d: android.app.AlertDialog) = org.robolectric.Shadows.shadowOf(d)

    @Test
    fun filterBuildsItsQueryFromEachOperatorIgnoreCaseAndSort() {
        val table = customers()
        // Each operator is paired with a value containing a quote, which is doubled inside the
        // literal; the LIKE forms put % on the side the operator names and add an ESCAPE clause.
        val expected = mapOf(
                "=" to "\"name\" = 'o''b'", "!=" to "\"name\" != 'o''b'", "CONTAINS" to "\"name\" LIKE '%o''b%' ESCAPE '\\'",
                "STARTS WITH" to "\"name\" LIKE 'o''b%' ESCAPE '\\'", "ENDS WITH" to "\"name\" LIKE '%o''b' ESCAPE '\\'", ">" to "\"name\" > 'o''b'",
                ">=" to "\"name\" >= 'o''b'", "<" to "\"name\" < 'o''b'", "<=" to "\"name\" <= 'o''b'")
        for ((operator, condition) in expected) {
            activity.onEvent(OpenFilter(arrayListOf(table), false, arrayListOf(FilterObject(operator, "name", "NO SORT", "o'b"))))
            menu(R.id.toolbar_piece_filter, R.id.menu_filter_execute)
            // The executed query is read back from the toast the filter screen shows.
            assertEquals("select rowid, * from \"customers\" where $condition", toast())
        }
        // The null entry adds nothing, NONE adds no condition but keeps its sort, and ignoreCase
        // wraps both sides in UPPER.
        activity.onEvent(OpenFilter(arrayListOf(table), false, arrayListOf(
                FilterObject("CONTAINS", "name", "DESC", "o'b", ignoreCase = true), null, FilterObject("NONE", "email", "ASC"))))
        menu(R.id.toolbar_piece_filter, R.id.menu_filter_execute)
        assertEquals("select rowid, * from \"customers\" where UPPER(\"name\") LIKE UPPER('%o''b%') ESCAPE '\\' ORDER BY \"name\" DESC, \"email\" ASC", toast())
    }

    @Test
    fun gridDeletesByRowidAndByUniqueColumns() {
        start()
        openDb(makeDb("grid.db", "create table t(k1 text, k2 text, v text, primary key(k1, k2)) without rowid",
                "insert into t values ('a', '1', 'x'), ('a', '2', 'y'), ('b', '1', 'z')",
                "create table r(v text)", "insert into r values ('x'), ('y')"))
        // The grid is built on its own rather than through a screen.
        val grid = TableGrid(activity, Robolectric.buildAttributeSet().build())
        // Rows of the WITHOUT ROWID table come with 0 in the rowid slot, so leaving only a|2|y
        // requires matching on the key columns.
        grid.applyQuery("select 0, * from t where v != 'y'", true, tables().getValue("t"))
        grid.toggleSelectAll()
        grid.deleteSelectedRows()
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("a|2|y"), query("select * from t"))
        // For a table with a rowid, deleting the selected y row by rowid leaves x.
        grid.applyQuery("select rowid, * from r where v = 'y'", true, tables().getValue("r"))
        grid.toggleSelectAll()
        grid.deleteSelectedRows()
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("x"), query("select * from r"))
    }

    @Test
    fun fieldValuesAreCheckedAgainstTheColumnType() {
        start()
        // A column named c with the given affinity.
        fun column(type: String, nullable: Boolean = false) = ColumnInfo("c", "\"c\"", type = type, nullable = nullable)
        assertTrue(SqlEditorUtils.isValidFieldValue(app, column("INTEGER"), "-42"))
        assertFalse(SqlEditorUtils.isValidFieldValue(app, column("INTEGER"), "4.2"))
        assertTrue(SqlEditorUtils.isValidFieldValue(app, column("REAL"), "4.2e3"))
        assertFalse(SqlEditorUtils.isValidFieldValue(app, column("REAL"), "four"))
        assertTrue(SqlEditorUtils.isValidFieldValue(app, column("TEXT"), "anything"))
        // Empty text fails a non-nullable column even when its type is TEXT.
        assertFalse(SqlEditorUtils.isValidFieldValue(app, column("TEXT"), ""))
        assertTrue(SqlEditorUtils.isValidFieldValue(app, column("INTEGER", nullable = true), null))
    }

    @Test
    fun dataRootIsTheParentOfThePackageFolder() {
        // findDataRoot returns the part of the path before /pkg. It returns an empty string when
        // the package folder sits at the root, and null when the package name is not a folder in
        // the path.
        val application = app as MyApplication
        assertEquals("/storage/emulated/0/Android/data", application.findDataRoot("/storage/emulated/0/Android/data/pkg/files", "pkg"))
        assertEquals("", application.findDataRoot("/pkg", "pkg"))
        assertNull(application.findDataRoot("/storage/emulated/0/files", "pkg"))
    }

    @Test
    fun datePickerStartsFromEachKindOfTemporal() {
        start()
        val now = OffsetDateTime.now()
        // Each start value is paired with the date time the picker should return when OK is
        // pressed. An offset is dropped, a date starts at midnight and a time uses today's date.
        // An instant is shown in the device's current offset.
        val starts = mapOf<Temporal, LocalDateTime>(
                LocalDateTime.of(2020, 3, 4, 5, 6) to LocalDateTime.of(2020, 3, 4, 5, 6),
                OffsetDateTime.of(2020, 3, 4, 5, 6, 0, 0, ZoneOffset.ofHours(9)) to LocalDateTime.of(2020, 3, 4, 5, 6),
                LocalDate.of(2020, 3, 4) to LocalDateTime.of(2020, 3, 4, 0, 0),
                LocalTime.of(5, 6) to LocalDateTime.of(LocalDate.now(), LocalTime.of(5, 6)),
                Instant.ofEpochSecond(1583298360) to Instant.ofEpochSecond(1583298360).atOffset(now.offset).toLocalDateTime())
        for ((start, expected) in starts) {
            var picked: LocalDateTime? = null
            // A fresh picker for each case, so no state carries over.
            val picker = DateTimePicker(activity, null)
            picker.init(object : DateTimePicker.Callback {
                override fun onDateTimeSelected(dateTime: LocalDateTime) { picked = dateTime }
                override fun onCancel() {}
            }, start)
            click(picker.findViewById<TextView>(R.id.datetimepicker_ok))
            assertEquals(expected, picked)
        }
    }

    @Test
    fun directoryListingParsesFilesFoldersAndLinks() {
        // Three links: to a file, to a folder and to a target that does not exist.
        val dir = temp.newFolder("listing")
        File(dir, "b.db").writeText("x")
        File(dir, "sub").mkdir()
        Files.createSymbolicLink(File(dir, "alias").toPath(), File(dir, "b.db").toPath())
        Files.createSymbolicLink(File(dir, "linked").toPath(), File(dir, "sub").toPath())
        Files.createSymbolicLink(File(dir, "gone").toPath(), File(dir, "missing").toPath())
        var entries = ArrayList<RootFileUtils.FileEntry>()
        // entries is read right after the call, so the listener must be called before
        // listDirectory returns.
        RootFileUtils.listDirectory(dir.path, object : RootFileUtils.ShellListener() {
            override fun onListResult(result: ArrayList<RootFileUtils.FileEntry>) { entries = result }
        })
        // The dangling link is left out and names come sorted, and each link reports the kind of
        // its target.
        assertEquals(listOf("alias", "b.db", "linked", "sub"), entries.map { it.fileName })
        assertEquals(listOf(true, true, false, false), entries.map { it.isFile })
        assertEquals("-rwxrwxrwx", entries[0].permissions)
        // Modified times are expected as year-month-day hour:minute, without seconds.
        assertTrue(entries.all { it.modified.matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d")) })
    }
}
