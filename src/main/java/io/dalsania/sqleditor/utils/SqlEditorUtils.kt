/*
 * Opens a SQLite file chosen in the picker, reads its user tables into TableInfo records and hands
 * them to MainActivity as an OpenTableList event, recording the file as recent in the app's Realm.
 * openSqlFile is the entry point. With root it runs the permission change on the file first and
 * opens only once the shell listener reports back. Without root it opens at once. openDatabase
 * owns the single open handle in openDb and closes the previous one only after the new file has
 * opened and its tables were read, so a failed open leaves the current database in place. Beside
 * this sit helpers for favourite dialogs, URI paths, UTC offset labels and field value checks.
 */
package io.dalsania.sqleditor.utils

import android.content.Context
import android.database.DatabaseErrorHandler
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.util.Log
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.dalsania.sqleditor.R
import io.dalsania.sqleditor.activities.MainActivity
import io.dalsania.sqleditor.config.Settings
import io.dalsania.sqleditor.pieces2.TableListAdapter.TableInfo
import io.dalsania.sqleditor.realmobjects.RealmFile
import io.realm.Realm
import org.jetbrains.anko.alert
import org.jetbrains.anko.noButton
import org.jetbrains.anko.yesButton
import org.threeten.bp.Instant
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZoneOffset
import java.io.File

/**
 * Opens databases, reads their tables and keeps the picker's recents and favourites.
 */
object SqlEditorUtils {

    /**
     * The handle that openDatabase last installed, kept so the next successful open can close it;
     * null until the first open succeeds.
     */
    private var openDb: SQLiteDatabase? = null

    fun openSqlFile(context: Context, path: String, packageName: String?) {
        // With root the file's permissions are opened first, then the database
        if (AppPreferences.isRootAccessGiven) {
            // The open runs inside the shell callback, so it happens after the permission change
            // finishes, whatever result code the shell returned; the code itself is not checked.
            RootFileUtils.setDatabasePermissions(path, false, object : RootFileUtils.ShellListener() {
                override fun onResultCode(code: Int) {
                    openDatabase(context, path, packageName)
                }
            })
        } else {
            openDatabase(context, path, packageName)
        }
    }

    /**
     * Any failure while opening or reading the tables ends in a toast with the exception message,
     * or the path when there is none, and an early return before any shared state changes.
     */
    private fun openDatabase(context: Context, path: String, packageName: String?) {
        val db: SQLiteDatabase
        val tables: ArrayList<TableInfo>
        try {
            // The handler keeps a file that isn't a database from being deleted as corrupt
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE or SQLiteDatabase.NO_LOCALIZED_COLLATORS, DatabaseErrorHandler { })
            // If reading the schema throws, the new handle is closed before rethrowing, so the
            // outer catch reports the error without leaving that connection open.
            tables = try { readTables(db) } catch (e: Exception) { db.close(); throw e }
        } catch (e: Exception) {
            Toast.makeText(context, context.getString(R.string.open_database_failed, e.message ?: path), Toast.LENGTH_LONG).show()
            return
        }
        // Reached only after a successful read: the old database is closed here, then openDb and
        // MainActivity both point at the new one.
        openDb?.close()
        openDb = db
        MainActivity.currentSqlDb = db
        MainActivity.currentDbName = path
        // Finds the record for this path or creates one, refreshes its title from the package name
        // and its recent time, and upserts it in one transaction, so opening the same path twice
        // updates one record instead of adding another.
        MainActivity.currentAppRealm.executeTransaction(object : Realm.Transaction {
            override fun execute(realm: Realm) {
                val file = realm.where(RealmFile::class.java).equalTo("realmPath", path).findFirst() ?: RealmFile(packageName, path)
                file.setTitleText(packageName)
                file.markRecent(System.currentTimeMillis())
                realm.insertOrUpdate(file)
            }
        })
        // The table list is posted last, after the database and the recents record are in place.
        MainActivity.instance.onEvent(OpenTableList(tables))
    }

    /**
     * Lists every table in sqlite_master except SQLite's own, sorted by name. The underscore is
     * escaped because LIKE treats a bare one as any single character; with the escape, a user
     * table named sqliteXfoo stays in the list while sqlite_sequence is dropped. A null sql column
     * is passed on as an empty string.
     */
    fun readTables(db: SQLiteDatabase): ArrayList<TableInfo> {
        val tables = ArrayList<TableInfo>()
        db.rawQuery("SELECT name, sql FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite\\_%' ESCAPE '\\' ORDER BY name", null).use {
            while (it.moveToNext()) tables.add(readTable(db, it.getString(0), it.getString(1) ?: ""))
        }
        return tables
    }

    private fun readTable(db: SQLiteDatabase, name: String, sql: String): TableInfo {
        val quoted = quote(name)
        val fields = ArrayList<ColumnInfo>()
        // Checked once per table on the whole CREATE text, ignoring case, and applied below only
        // to key columns.
        val autoIncrement = sql.contains("AUTOINCREMENT", ignoreCase = true)
        // table_info rows are read by position: 1 is the name, 2 the declared type, 3 the notnull
        // flag and 5 the column's place in the primary key, 0 when it is not in the key.
        db.rawQuery("PRAGMA table_info($quoted)", null).use {
            while (it.moveToNext()) {
                val fieldName = it.getString(1)
                val type = affinity(it.getString(2) ?: "")
                val key = it.getInt(5) > 0
                // type and typeName both get the affinity rather than the declared type; nullable
                // is the inverse of the notnull flag.
                fields.add(ColumnInfo(fieldName, quote(fieldName), type, type,
                        nullable = it.getInt(3) == 0, unique = key, autoIncrement = key && autoIncrement))
            }
        }
        // Columns of each UNIQUE index; the primary key's own index is covered by the key columns
        val uniqueIndices = ArrayList<ArrayList<String>>()
        db.rawQuery("PRAGMA index_list($quoted)", null).use {
            while (it.moveToNext()) {
                if (it.getInt(it.getColumnIndexOrThrow("unique")) == 1 && it.getString(it.getColumnIndexOrThrow("origin")) != "pk") {
                    val columns = ArrayList<String>()
                    // index_info column 2 holds the column name and is null for an expression
                    // entry, which is left out, so such an index can give a shorter or empty list;
                    // unique(a, b) gives [a, b].
                    db.rawQuery("PRAGMA index_info(${quote(it.getString(it.getColumnIndexOrThrow("name")))})", null).use { index ->
                        while (index.moveToNext()) index.getString(2)?.let { column -> columns.add(column) }
                    }
                    uniqueIndices.add(columns)
                }
            }
        }
        // The row count is a COUNT over the quoted name. hasRowId is false only when the CREATE
        // text contains WITHOUT ROWID with any whitespace between the words, and hasPrimaryKeys is
        // true when any column is in the key.
        return TableInfo(name, quoted, fields, DatabaseUtils.queryNumEntries(db, quoted), sql, uniqueIndices,
                hasRowId = !Regex("WITHOUT\\s+ROWID", RegexOption.IGNORE_CASE).containsMatchIn(sql),
                hasPrimaryKeys = fields.any { it.unique })
    }

    private fun quote(name: String) = "\"" + name.replace("\"", "\"\"") + "\""

    // SQLite's type affinity rules, in their order; NUMERIC affinity keeps text, so it is edited as TEXT
    private fun affinity(typeName: String): String {
        val type = typeName.toUpperCase()
        // The first matching rule wins, so FLOATING POINT is INTEGER because it contains INT. An
        // empty declared type is BLOB, while DECIMAL or DATETIME fall through to TEXT.
        return when {
            type.contains("INT") -> "INTEGER"
            type.contains("CHAR") || type.contains("CLOB") || type.contains("TEXT") -> "TEXT"
            type.isEmpty() || type.contains("BLOB") -> "BLOB"
            type.contains("REAL") || type.contains("FLOA") || type.contains("DOUB") -> "REAL"
            else -> "TEXT"
        }
    }

    /**
     * Passes false, the same flag openSqlFile uses before opening a file, with a listener that
     * does nothing with the result.
     */
    fun releaseSqlPath(path: String) {
        RootFileUtils.setDatabasePermissions(path, false, RootFileUtils.ShellListener())
    }

    /**
     * The same call as releaseSqlPath but with the flag set to true; nothing waits for it to
     * finish.
     */
    fun closeSqlPath(path: String) {
        RootFileUtils.setDatabasePermissions(path, true, RootFileUtils.ShellListener())
    }

    /**
     * Only file and content URIs give a path. A file URI's path is used directly, and a content
     * URI is asked for its _data column and yields the first row's value. Any other scheme, a null
     * or empty cursor, or a failing query gives null.
     */
    fun getPathFromUri(context: Context, uri: Uri): String? {
        return when (uri.scheme) {
            "file" -> uri.path
            "content" -> try {
                context.contentResolver.query(uri, arrayOf("_data"), null, null, null)?.use {
                    if (it.moveToFirst()) it.getString(0) else null
                }
            } catch (e: Exception) {
                null
            }
            else -> null
        }
    }

    /**
     * Collects the distinct offsets that all known zones have at this instant, plus the device's
     * current one, and labels each with UTC and its id; the sorted set keeps one entry per offset,
     * so many zones at +01:00 give a single entry.
     */
    fun getUtcOffsets(): Map<ZoneOffset, String> {
        val now = Instant.now()
        val offsets = ZoneId.getAvailableZoneIds().map { ZoneId.of(it).rules.getOffset(now) }.toSortedSet()
        // Adding the device offset changes nothing when some zone already has it, since the set
        // holds each offset once.
        offsets.add(OffsetDateTime.now().offset)
        // A LinkedHashMap keeps entries in the order they are put. UTC's id is Z, so it is spelled
        // out as UTC+00:00, while other ids such as +05:30 read directly after UTC.
        val result = LinkedHashMap<ZoneOffset, String>()
        // ZoneOffset sorts with the largest offset first, so the list runs from UTC-12 upwards
        offsets.reversed().forEach { result[it] = if (it == ZoneOffset.UTC) "UTC+00:00" else "UTC${it.id}" }
        return result
    }

    /**
     * Asks before marking the path a favourite; only the positive button writes, and title is used
     * only when no record exists yet for the path.
     */
    fun showFavoriteDialog(context: Context, path: String, title: String?) {
        context.alert {
            this.title = context.getString(R.string.favorite_add_title)
            message = path
            yesButton { setFavorite(path, title, true) }
            noButton { }
        }.show()
    }

    /**
     * The same flow for removal: the record stays and only its favourite state is cleared.
     */
    fun showDeleteFavoriteDialog(context: Context, path: String) {
        context.alert {
            title = context.getString(R.string.favorite_remove_title)
            message = path
            yesButton { setFavorite(path, null, false) }
            noButton { }
        }.show()
    }

    /**
     * Looks up the record by path and upserts it with the new favourite state, creating one when
     * the path was never recorded.
     */
    private fun setFavorite(path: String, title: String?, favorite: Boolean) {
        MainActivity.currentAppRealm.executeTransaction(object : Realm.Transaction {
            override fun execute(realm: Realm) {
                val file = realm.where(RealmFile::class.java).equalTo("realmPath", path).findFirst() ?: RealmFile(title, path)
                file.setFavoriteState(favorite)
                realm.insertOrUpdate(file)
            }
        })
    }

    /**
     * Writes the upgrade flag that upgradePassword reads back; value defaults to true.
     */
    fun updatePasswordFlag(context: Context, value: Boolean = true) {
        AppPreferences.instance.putValue(Settings.upgradeValid, value)
    }

    /**
     * False when the flag was never written.
     */
    fun upgradePassword(context: Context): Boolean {
        return AppPreferences.instance.getBoolean(Settings.upgradeValid, false)
    }

    /**
     * Runs block and logs any Throwable at debug level under tag instead of passing it on, using
     * the message or, when there is none, the exception's text; the caller cannot tell whether the
     * block finished.
     */
    fun silentErrors(tag: String, block: () -> Unit) {
        try {
            block()
        } catch (e: Throwable) {
            Log.d(tag, e.message ?: e.toString())
        }
    }

    /**
     * A RecyclerView that fills its parent and lays out its rows as a vertical list.
     */
    fun createRecyclerView(context: Context): RecyclerView {
        return RecyclerView(context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            layoutManager = LinearLayoutManager(context)
        }
    }

    // An INTEGER column takes whole numbers, a REAL column numbers; an empty value only a nullable column
    fun isValidFieldValue(context: Context, column: ColumnInfo, value: String?): Boolean {
        // Null and empty are treated alike, so a nullable column accepts both and a non-nullable
        // one rejects both, whatever its type.
        if (value.isNullOrEmpty()) return column.nullable
        // Numbers are checked after trimming, so " 42 " passes INTEGER, 4.2 fails it and 4.2e3
        // passes REAL; any other type accepts any non-empty text.
        return when (column.type) {
            "INTEGER" -> value.trim().toLongOrNull() != null
            "REAL" -> value.trim().toDoubleOrNull() != null
            else -> true
        }
    }

    /**
     * Reads the whole file into memory in one call.
     */
    fun readFileBytes(file: File): ByteArray = file.readBytes()
}
