/*
 * Draws the rows of an SQL query result as a zoomable, pannable table on a canvas. The column
 * header sorts on tap, and a long press starts a selection mode for deleting or opening rows.
 * applyQuery and reloadQuery close the old cursor and call setData, which runs the query on
 * MainActivity.currentSqlDb, infers columns when the TableInfo has none, sizes columns from text
 * widths and fills rowCache with strings for the first rows. onDraw clamps the pan offsets,
 * recycles cache entries as the window of visible rows moves, and draws rows, highlights and a
 * pinned header. onTouchEvent feeds both gesture detectors and turns short, near-still touches
 * into handleCellClick; flings and pinches change offsetX, offsetY and zoom, which onDraw then
 * reads.
 */
package io.dalsania.sqleditor.utils

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.database.Cursor
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.LinearInterpolator
import android.widget.Toast
import androidx.core.content.ContextCompat
import io.dalsania.sqleditor.R
import io.dalsania.sqleditor.activities.MainActivity
import io.dalsania.sqleditor.config.Settings
import io.dalsania.sqleditor.editobject.EditObjectAdapter
import io.dalsania.sqleditor.pieces2.TableListAdapter.TableInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.anko.alert
import org.jetbrains.anko.windowManager
import kotlin.math.max

class TableGrid(context: Context, attrs: AttributeSet) : View(context, attrs) {

    /**
     * Paddings in pixels, converted in init from dp values kept in AppPreferences; together with
     * textHeight they fix the row height, the header height and the gap around every column.
     */
    val headerPaddingVertical: Float
    val textPaddingHorizontal: Float
    val textPaddingVertical: Float
    /**
     * Used both to measure cell and header text, which sets column widths, and to draw all text,
     * so its size must be set before any measuring.
     */
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    val headerPaint = Paint()
    val headerHighlightPaint = Paint()
    /**
     * Thin stroke used for every grid line: row separators, the header line and the column
     * dividers.
     */
    val tableCellPaint = Paint()
    val tableCellHighlightedPaint = Paint()

    /**
     * Cursor for the current query, replaced by setData. Row numbers in selectedRows, in rowCache
     * keys and from rowAt are positions in this cursor.
     */
    var data: Cursor? = null
    /**
     * Column list that drives layout and drawing; setData and most methods dereference it with !!,
     * so it has to be set before the first query runs.
     */
    var tableInfo: TableInfo? = null
    /**
     * Upper bound on a column's width: half the view width when the preference limits cell width,
     * otherwise Float.MAX_VALUE, which leaves columns uncapped.
     */
    var maxCellWidth = 0F
    /**
     * Total row width in pixels: the sum of the truncated column widths plus two horizontal
     * paddings per column, computed at the end of setData.
     */
    var rowWidth = 0
    /**
     * X position where each column's text starts, relative to the left of the row; sized to the
     * field count in setData.
     */
    var rowXOffsets = FloatArray(0)
    /**
     * Height of the bounds of "1y", which has a part above and a part below the baseline, so it
     * covers the tallest text line.
     */
    var textHeight = 0f
    /**
     * Distance from the top of the text box to the baseline, worked out in init; drawText adds it
     * to the top padding of a row or header.
     */
    var baselineTextHeight = 0f
    var headerHeight = 0f
    var selectedFields: HashMap<Int, String> = hashMapOf() //int index and sort direction (ASC/DESC)
    var textRect = RectF(0f, 0f, 0f, 0f)

    var displayWidth = 0
    var displayHeight = 0

    /**
     * First and last row indexes drawn in the last frame, computed in onDraw from the vertical
     * offset and zoom.
     */
    var topVisibleRow = 0
    var bottomVisibleRow = 0
    /**
     * Told when a long press starts selection mode and whenever the number of selected rows
     * changes.
     */
    var longClickModeListener: LongClickModeListener? = null

    /**
     * Receives the row count of every new cursor from setData.
     */
    var gridListener: ((Int) -> Unit)? = null

    /**
     * When true, the cursor is read as having no rowid column: cached rows have no rowid slot, row
     * taps do not open the editor and a long press does nothing.
     */
    var inCustomViewMode = false

    // row cache containing strings that will be actually used for drawing
    private val rowCache = HashMap<Int, Array<String>>()
    /**
     * The first fill stops once bufferedRowCount reaches this value, so up to 101 rows (indexes 0
     * through 100) are cached.
     */
    private val maxBufferedRows = 100
    /**
     * Index of the last cached row; -1 means the cache is empty. While scrolling, the cache holds
     * a run of consecutive rows ending at this index.
     */
    private var bufferedRowCount = -1



    // Zooming and panning
    private var offsetX = 0f                         // current x offset
    /**
     * Offsets are in unscaled content units, because the canvas is scaled before it is translated
     * by them; onDraw keeps them at or below zero.
     */
    private var offsetY = 0f                         // current y offset
    /**
     * Base for dragging: findOffsetX and findOffsetY add the finger's movement divided by zoom to
     * these values.
     */
    private var savedOffsetX = offsetX        // offset when drag starts
    private var savedOffsetY = offsetY        // offset when drag starts
    /**
     * Pinch zoom is clamped to the range 0.5 to 5.
     */
    private val minZoom = 0.5f
    private val maxZoom = 5.0f
    private var zoom = 1.0f
    /**
     * Zoom of the previous frame; when it differs from zoom, onDraw moves the offsets so that the
     * pinch focus point stays in place.
     */
    private var lastZoom = 1.0f
    /**
     * Replaced by every fling; a new ACTION_DOWN cancels it while it runs.
     */
    private var flingAnimator = ValueAnimator()


    // Touch event handling
    private val tapTimeoutMillis = 200
    /**
     * Compared against the squared travel distance, so 200 allows about 14 pixels of movement.
     */
    private val tapSlop = 200.0f
    /**
     * Chosen from the pointer count: one finger pans, two fingers zoom.
     */
    private val DRAG_MODE = 1
    private val SCALE_MODE = 2
    /**
     * Set by moves in drag mode and cleared on ACTION_UP; it decides whether onTouchEvent redraws.
     */
    private var dragged = false
    /**
     * True while a fling animation runs, so that the next ACTION_DOWN can cancel it.
     */
    private var animating = false
    private var pointerCount = 0
    private var touchStartX = 0f
    private var touchStartY = 0f
    /**
     * Set when a touch stops a running fling, so that lifting that finger is not taken as a tap.
     */
    private var clickCancelled = false
    /**
     * Latch that keeps the pinch focus point fixed for the whole pinch; it is cleared when any
     * pointer goes up.
     */
    private var scaling = false
    private var scaleFocusX = 0f
    private var scaleFocusY = 0f
    private var touchDownTime = 0L
    private var touchMode = 0
    private var lastTouchMode = 0
    private var lastTopVisibleRow = 0



    /**
     * The query currently shown, including any ORDER BY added by a header tap; originalQuery is
     * only set by callers passing isOriginal.
     */
    private var query = ""
    private var originalQuery = ""

    // sorting
    private var lastSortColumn = ""
    private var sortOrder = "ASC"

    // other
    private var selectionMode = false
    private var selectionDone = false
    private val scaleDetector: ScaleGestureDetector
    private val gestureDetector: GestureDetector

    /**
     * Cursor positions of the rows selected in selection mode.
     */
    private val selectedRows = HashSet<Int>()



    interface LongClickModeListener {
        fun onLongClickModeStart()
        fun onSelectionCountChanged(count: Int)
    }

    /**
     * Reads the padding and text size preferences, measures text metrics, sets paint colors,
     * creates the gesture detectors, takes the screen size, and registers a one-shot layout
     * listener that switches to the view's own measured size.
     */
    init {
        val headerTextPadding = AppPreferences.instance.getFloat(Settings.headerTextPaddingVertical, 8f)
        headerPaddingVertical = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, headerTextPadding, context.resources.displayMetrics)

        val dataTextPadding = AppPreferences.instance.getFloat(Settings.tableTextPaddingHorizontal, 4f)
        textPaddingHorizontal = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dataTextPadding, context.resources.displayMetrics)

        val dataVerticalPadding = AppPreferences.instance.getFloat(Settings.tableTextPaddingVertical, 8f)
        textPaddingVertical = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dataVerticalPadding, context.resources.displayMetrics)

        val textSize = AppPreferences.instance.getFloat(Settings.tableTextSize, 14f)
        textPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, context.resources.displayMetrics)




        // Example: if "1y" measures 20 px high and "o" 10 px, baselineTextHeight is (20 - 10) / 2
        // + 10 = 15.
        val rect = Rect()
        textPaint.getTextBounds("1y", 0, 2, rect)
        textHeight =  rect.height().toFloat()
        textPaint.getTextBounds("o", 0, 1, rect)
        baselineTextHeight =  (textHeight -rect.height())/2 + rect.height()


        headerPaint.color = ContextCompat.getColor(context, R.color.colorAccentLight)
        headerPaint.style = Paint.Style.FILL
        headerHighlightPaint.color = ContextCompat.getColor(context, R.color.cyan300)
        headerHighlightPaint.style = Paint.Style.FILL
        tableCellPaint.strokeWidth = 2f
        tableCellPaint.color = ContextCompat.getColor(context, R.color.very_light_grey)
        tableCellPaint.style = Paint.Style.STROKE
        tableCellHighlightedPaint.color = ContextCompat.getColor(context, R.color.yellow500)
        tableCellHighlightedPaint.style = Paint.Style.FILL

        scaleDetector = ScaleGestureDetector(context, ScaleListener())
        gestureDetector = GestureDetector(context, GestureListener())



        // The whole screen size is used until the first layout replaces it with the measured size
        // of the view.
        val metrics = DisplayMetrics()
        val wm = context.windowManager
        wm.defaultDisplay.getMetrics(metrics)
        displayHeight = metrics.heightPixels
        displayWidth = metrics.widthPixels

        maxCellWidth = if(AppPreferences.isCellWidthLimited){
            displayWidth/2f
        } else {
            Float.MAX_VALUE
        }

        // Runs once: it removes itself, then takes the measured size that edge clamping, the
        // visible-row range and the width cap depend on. The version check only picks between the
        // two names of the removal method.
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    viewTreeObserver.removeOnGlobalLayoutListener(this);
                } else {
                    viewTreeObserver.removeGlobalOnLayoutListener(this);
                }
                displayWidth = measuredWidth
                maxCellWidth = if(AppPreferences.isCellWidthLimited){
                    displayWidth/2f
                } else {
                    Float.MAX_VALUE
                }
                displayHeight = measuredHeight
                invalidate()
            }
        })

    }

    /**
     * Runs the current query again with a full reset. Because the query text is unchanged and no
     * fields are passed, the sort markers stay, while scrolling returns to the top.
     */
    fun refresh() {

        applyQuery(query, false)
    }

    /**
     * Partial reload: scroll position, cached row positions and column widths are kept, and only
     * the cached rows are read again from the new cursor. Passing fields replaces the sort
     * markers.
     */
    fun reloadQuery(query: String? = null, fields: HashMap<Int, String>? = null) {
        // called when underlying data changes
        // keeps original sort and rows
        if(query != null){
            this.query = query
        }
        if(fields != null) {
            this.selectedFields.clear()
            this.selectedFields.putAll(fields)
        }

        data?.close()
        setData(true)
    }

    /**
     * Full reload for new data. Sort markers are cleared when the query text changes or fields are
     * passed; the given fields become the only markers. Offsets, the cache and the visible-row
     * range all start again at the top.
     */
    fun applyQuery(newQuery: String, isOriginal: Boolean, tableInfo: TableInfo? = this.tableInfo, fields: HashMap<Int, String>? = null) {

        // called normally to start showing different data
        this.data?.close()

        if(newQuery != this.query || fields != null) {
            this.selectedFields.clear()
        }

        if(fields != null){
            this.selectedFields.putAll(fields)
        }

        if(isOriginal){
            originalQuery = newQuery
        }

        this.query = newQuery

        if(tableInfo != null){
            this.tableInfo = tableInfo
        }
        rowCache.clear()
        offsetY = 0f
        offsetX = 0f
        savedOffsetY = 0f
        savedOffsetX = 0f
        topVisibleRow = 0
        bottomVisibleRow = 0
        lastTopVisibleRow = 0
        // -1 because setData's fill loop increments before storing, so the first row lands at key
        // 0.
        bufferedRowCount = -1
        setData()
    }

    /**
     * Runs the query and rebuilds the layout. The order matters: inferColumns fills the column
     * list before rowXOffsets is sized from it, updateColumnHeaders resets widths before
     * buildRowData widens them, and offsets are computed only after the widths are final.
     */
    private fun setData(partial: Boolean = false){
        this.data = MainActivity.currentSqlDb.rawQuery(this.query, null)
        val cursor = this.data!!
        val tableInfo = tableInfo
        inferColumns()
        gridListener?.invoke(cursor.count)
        rowWidth = 0
        // Example: textHeight 20 and vertical padding 8 give a row height of 36, and with a header
        // height of 36, 50 rows make tableHeight 36 * 50 + 36 = 1836.
        rowHeight = textHeight + textPaddingVertical * 2
        headerHeight = textHeight + headerPaddingVertical * 2
        tableHeight = rowHeight * cursor.count + headerHeight
        rowXOffsets = FloatArray(tableInfo!!.fields.size)
        // A full load resets each width to the header name plus an arrow, so the width does not
        // change when a sort arrow appears.
        updateColumnHeaders(!partial) // need to reset widths if not partial update

        // load the first rows into the cache
        if(!partial){
            if (cursor.moveToFirst()) {
                do {
                    bufferedRowCount++
                    val rowBuffer = buildRowData(true)
                    rowCache[bufferedRowCount] = rowBuffer

                } while(cursor.moveToNext() && bufferedRowCount < maxBufferedRows)
            }
        }
        else {

            // A partial load reads again only the positions already cached, through a snapshot of
            // the keys, without measuring widths again.
            rowCache.keys.toList().forEach { key ->
                cursor.moveToPosition(key)
                rowCache[key] = buildRowData(false)
            }
        }



        // calculate text offsets of each column (relative to left of row)
        tableInfo?.fields?.forEachIndexed() {i, field ->
            if(i == 0){
                rowXOffsets[0] = textPaddingHorizontal
            }
            else {
                // Each column starts after the previous text plus padding on both sides. Example:
                // padding 4 and widths 50, 30 give offsets 4 and 62.
                rowXOffsets[i] = rowXOffsets[i - 1] + tableInfo.fields[i - 1].width + 2 * textPaddingHorizontal
            }
            // Example: widths 50 and 30 with padding 4 give rowWidth 80 + 2 * 2 * 4 = 96.
            rowWidth += field.width.toInt()
        }
        rowWidth += (2 * tableInfo.fields.size * textPaddingHorizontal).toInt()
        invalidate()
    }

    /**
     * Header names get an up arrow for ASC and a down arrow for any other stored direction;
     * columns without a marker show the plain field name.
     */
    private fun updateColumnHeaders(refreshWidth: Boolean){
        val keys = selectedFields.keys
        tableInfo!!.fields.forEachIndexed { i, column ->
            if(keys.contains(i)){
                val arrow = if(selectedFields[i] == "ASC") " \u2191" else " \u2193"
                column.displayName = column.fieldName + arrow
            }
            else {
                column.displayName = column.fieldName
            }

            if(refreshWidth){
                column.width = textPaint.measureText(column.fieldName + " \u2191")
            }
        }
    }

    /**
     * Only runs when the TableInfo has no fields. It builds them from the first row, skipping
     * cursor column 0. Each type comes from that row's value alone: blob, integer and float map to
     * BLOB, INTEGER and REAL, and anything else, including NULL, becomes TEXT. An empty result or
     * a single column adds nothing.
     */
    private fun inferColumns() {
        val tableInfo = tableInfo!!
        if (tableInfo.fields.size == 0){
            this.data!!.let {cursor ->
                if (cursor.moveToFirst()) {
                    if(cursor.columnCount > 1) {
                        for (i in 1 until cursor.columnCount){// i is 1 as first one is rowid
                            val fieldName = cursor.getColumnName(i)
                            val fieldNameQuoted = "\"" + fieldName + "\""
                            var type  = "TEXT"
                            when(cursor.getType(i)){
                                Cursor.FIELD_TYPE_BLOB -> {
                                    type = "BLOB"
                                }
                                Cursor.FIELD_TYPE_INTEGER -> {
                                    type  = "INTEGER"
                                }
                                Cursor.FIELD_TYPE_FLOAT -> {
                                    type = "REAL"
                                }
                            }

                            tableInfo.fields.add(ColumnInfo(
                                    fieldName = fieldName,
                                    fieldNameQuoted = fieldNameQuoted,
                                    typeName = type,
                                    type = type,
                                    nullable = true))
                        }
                    }
                }
            }
        }
    }

    /**
     * Set by setData; tableHeight bounds vertical panning and the length of the column lines.
     * dataGridRect is reused by onDraw to clip rows below the header.
     */
    var rowHeight = 0F
    var tableHeight = 0F
    var dataGridRect = RectF(0f,0f,0f,0f)

    /**
     * Turns the cursor's current row into display strings. Slot i is read from cursor column i, so
     * column 0 is the rowid unless in custom view mode. BLOB columns show "Blob" or an empty
     * string for NULL, and other values show getString or an empty string. With firstTime, each
     * value's measured width can widen its column.
     */
    private fun buildRowData(firstTime: Boolean = true): Array<String> {
        val initLength = if(!inCustomViewMode) {
            tableInfo!!.fields.size + 1
        } else{
            tableInfo!!.fields.size
        }
        val rowBuffer = Array<String>(initLength){""}

        if(!inCustomViewMode) {
            try {
                rowBuffer[0] = data!!.getString(0)
            } catch (t: Throwable) {
                Log.d("Error, new row data rowid", t.message)
            }
        }


        for ((index, column) in tableInfo!!.fields.withIndex()){
            // the first slot holds the rowid unless in custom view mode
            val i = if(!inCustomViewMode) index + 1 else index
            rowBuffer[i] = ""
            val width: Float
            try {
                val value = when(column.type) {
                    "BLOB" -> {
                        if(data!!.isNull(i)) "" else "Blob"
                    }
                    else -> {
                        data!!.getString(i) ?: ""
                    }
                }
                rowBuffer[i] = value
                width = if(firstTime){
                    textPaint.measureText(value)
                } else {
                    0F
                }

                // Example: with a cap of 540, a column at 80 and a value measuring 600 becomes
                // 540; once a column reaches the cap it no longer grows.
                if(column.width < maxCellWidth && width > column.width){
                    column.width = Math.min(width, maxCellWidth)
                }

            } catch (t: Throwable) {
                Log.d("Error, new row data everything", t.message)

            }
        }
        return rowBuffer
    }

    /**
     * Fills an existing cache array from the cursor's current row without measuring widths, so
     * scrolling creates no new arrays. Slot 0 is written first, and in custom view mode it is then
     * overwritten by the first column.
     */
    private fun refillRowData(rowBuffer: Array<String>): Array<String> {
        try {
            rowBuffer[0] = data!!.getString(0)
        } catch (t: Throwable) {
            Log.d("Error, reallocate rowid", t.message)
        }

        for ((index, column) in tableInfo!!.fields.withIndex()){
            // the first slot holds the rowid unless in custom view mode
            val i = if(!inCustomViewMode) index + 1 else index
            rowBuffer[i] = ""
            try {
                val value = when(column.type) {
                    "BLOB" -> {
                        if(data!!.isNull(i)) "" else "Blob"
                    }
                    else -> {
                        if(data!!.isNull(i)) "" else data!!.getString(i)
                    }
                }
                rowBuffer[i] = value
            } catch (t: Throwable) {
                Log.d("Error, reallocate everything", t.message)
            }
        }
        return rowBuffer
    }


    /**
     * Returns the new offset that keeps content point x under the same screen point when zoom
     * changes from lastZoom to zoom; it simplifies to (x + offsetX) * lastZoom / zoom - x.
     * Example: x 100, offset 0, zoom going from 1 to 2 gives -50, and (100 - 50) * 2 = 100 on
     * screen as before.
     */
    private fun toScreenX(x: Float): Float {
        val widthRatio = lastZoom / zoom
        return offsetX - (x + offsetX) + widthRatio * (x + offsetX)
    }
    private fun toScreenY(y: Float): Float {
        val heightRatio = lastZoom / zoom
        return offsetY - (y + offsetY) + heightRatio * (y + offsetY)
    }
    /**
     * Screen to content: removes the zoom, then the pan offset.
     */
    private fun toContentX(x: Float): Float {
        return x / zoom - offsetX
    }
    private fun toContentY(y: Float): Float {
        return y / zoom - offsetY
    }

    /**
     * x and y are screen coordinates divided by zoom but not yet offset: columnAt subtracts
     * offsetX, while rowAt subtracts offsetY only below the header, which stays pinned at the top
     * of the view.
     */
    private fun handleCellClick(x: Float, y: Float) {
        val column = columnAt(x, y)
        val row = rowAt(x,y)
        // handle selection separately; the header and the space below the rows select nothing
        if(selectionMode){
            if(row < 0 || row >= data!!.count) return
            if(selectedRows.contains(row)){
                selectedRows.remove(row)
            }
            else {
                selectedRows.add(row)
            }
            longClickModeListener?.onSelectionCountChanged(selectedRows.size)
            invalidate()
        }
        else {
            if(row == -1){ // header click
                if(column > -1){// only sort when a column header was hit
                    try {
                        val fieldNameQuoted = tableInfo!!.fields[column].fieldNameQuoted
                        sortOrder = if(fieldNameQuoted == lastSortColumn){
                            if (sortOrder == "ASC") "DESC" else "ASC"
                        } else {
                            "ASC"
                        }
                        lastSortColumn = fieldNameQuoted
                        val sortedQuery: String
                        // Everything from the first "order by" onward is replaced, so "select *
                        // from t order by a limit 5" becomes "select * from t  ORDER BY \"b\"
                        // ASC".
                        if(query.contains("order by", ignoreCase = true)){
                            sortedQuery = query.substring(0, query.indexOf("order by", ignoreCase = true)) + " ORDER BY " + fieldNameQuoted + " " + sortOrder
                        }
                        else {
                            // The query is sorted as a subquery, so a LIMIT at its end stays valid.
                            sortedQuery = "select * from (" + query + ") ORDER BY " + fieldNameQuoted + " " + sortOrder
                        }
                        // The sort goes through a partial reload, which keeps the scroll position
                        // and the column widths, and marks only the tapped column.
                        reloadQuery(sortedQuery, hashMapOf(column to sortOrder))
                    } catch (t: Throwable) {
                        Log.d("Error, sort", t.message)
                    }
                }
            }
            else { // row click
                if(inCustomViewMode) return
                data?.let { cursor ->
                    if( row >= 0 && cursor.count-1 >= row ) { // ignore invalid row (hence below header)
                        val editPairs = arrayListOf<EditObjectAdapter.EditPair>()
                        tableInfo?.fields?.forEachIndexed { i, f ->
                            val data = rowCache[row]!![i+1]
                            editPairs.add(EditObjectAdapter.EditPair(f, data))
                        }
                        // An empty rowid slot opens the editor with a null rowid.
                        val rowid = if(rowCache[row]!![0].isEmpty()){
                            null
                        }
                        else{
                            rowCache[row]!![0].toLong()
                        }

                        MainActivity.instance.onEvent(OpenEditObject(rowid, editPairs, tableInfo!!))
                    }
                }

            }
        }

    }

    /**
     * Each column's span includes its padding on both sides, so neighbouring spans share a
     * boundary and the later column wins. Example: offsets 4 and 62, widths 50 and 30, padding 4
     * give spans 0 to 58 and 58 to 96, so 58 maps to column 1.
     */
    private fun columnAt(x: Float, y: Float): Int {
        // column index or -1 if x is not within any column
        var i = -1
        rowXOffsets.forEachIndexed { c, f ->
            val l = f - textPaddingHorizontal
            val u = f + tableInfo!!.fields[c].width + textPaddingHorizontal
            if (x-offsetX >= l && x-offsetX <= u) {
                i = c
            }
        }
        return i
    }

    /**
     * Example: header height 36, row height 36 and offset 0: y 37 gives ceil(1 / 36) - 1 = 0, y 72
     * still gives 0 and y 73 gives 1, so a boundary belongs to the upper row.
     */
    fun rowAt(x: Float, y: Float): Int {
        // row index or -1 if on the header
        if(y <= headerHeight) return -1
        return Math.ceil(((y-offsetY-headerHeight)/rowHeight).toDouble()).toInt() -1
    }


    fun onConfigChange(){
        // The wait runs off the main thread by polling every 31 ms until the measured width
        // changes, or for about a second when it keeps its width, and then the view is
        // invalidated on the main thread.
        GlobalScope.launch(Dispatchers.Main) {
            val job = async(Dispatchers.Default) {
                // wait until the view has been measured with the new width
                var polls = 0
                while(displayWidth == measuredWidth && polls++ < 32){
                    delay(31)
                }

                displayWidth = measuredWidth
                displayHeight = measuredHeight
            }
            job.await()
            invalidate()
        }
    }

    /**
     * The selection is copied because clearSelection runs right after the dialog is shown, before
     * the user answers. Rows with a rowid are deleted by rowid; otherwise they are matched on all
     * unique columns together, with values bound as arguments. A unique BLOB column stops the
     * delete with a toast. After a delete, refresh reloads the data.
     */
    fun deleteSelectedRows() {
        val selectedRowsCopy = HashSet(selectedRows)
        context.alert{
            title = context.getString(R.string.tableview_rows_delete_title)
            message = context.getString(R.string.tableview_rows_delete, selectedRowsCopy.size)
            positiveButton(android.R.string.yes) {
                try {
                    val tableInfo = tableInfo!!
                    val whereStr: String
                    val whereArgs = ArrayList<String>()
                    if(tableInfo.hasRowId) {
                        val ids = ArrayList<Long>()
                        for (row in selectedRowsCopy) {
                            data!!.moveToPosition(row)
                            ids.add(data!!.getLong(0))
                        }
                        // Example: selected rows with rowids 3 and 7 give "rowid in (3, 7)".
                        whereStr = "rowid in (" + ids.joinToString() + ")"
                    }
                    else{ // we search via some number of unique columns
                        val uniqueFields = ArrayList<String>()
                        val uniqueIndexes = ArrayList<Int>()
                        var containsBlob = false
                        tableInfo.fields.forEachIndexed { i, column ->
                            if(column.type == "BLOB" && column.unique){
                                containsBlob = true
                            }
                            if(column.unique){
                                uniqueFields.add(column.fieldNameQuoted)
                                uniqueIndexes.add(i)
                            }
                        }

                        if(containsBlob){
                            val cannotToast = Toast.makeText(context
                                    , R.string.tableview_rows_delete_blob_cannot
                                    , Toast.LENGTH_LONG)
                            cannotToast.show()
                            return@positiveButton
                        }

                        val uniqueFieldString = uniqueFields.joinToString(",")


                        val allUniqueValues = ArrayList<String>()
                        for(row in selectedRowsCopy) {
                            val uniqueValues = ArrayList<String>()
                            data!!.moveToPosition(row)

                            for(ui in uniqueIndexes){
                                val v = ui +1
                                // cursor index for fields starts 1 after rowid
                                val v2 = if(data!!.isNull(v)) "" else {
                                    whereArgs.add(data!!.getString(v))
                                    "?"
                                }
                                uniqueValues.add(v2)
                            }
                            // add to array of (["unique"1,...]) tuples
                            allUniqueValues.add("("+uniqueValues.joinToString()+")")
                        }

                        // Example: unique columns a and b and two rows give ("a","b") in ((?, ?),
                        // (?, ?)), with four arguments in row order.
                        whereStr = "("+uniqueFieldString+") in (" + allUniqueValues.joinToString() + ")"
                    }
                    Log.d("Delete", whereStr)
                    // Arguments are passed as null when there are none, which is always the case
                    // for the rowid branch.
                    val deleted = MainActivity.currentSqlDb.delete(tableInfo.tableNameQuoted, whereStr,
                            if (whereArgs.isEmpty()) null else whereArgs.toTypedArray())
                    val successString = context.getString(R.string.tableview_rows_delete_success, deleted)
                    val deletedToast = Toast.makeText(context, successString, Toast.LENGTH_SHORT)
                    deletedToast.show()
                    refresh()
                } catch (t: Exception) {
                    val failureString = context.getString(R.string.tableview_rows_delete_failure, t.message ?: "unknown reason")
                    val failmessageToast = Toast.makeText(context, failureString, Toast.LENGTH_LONG)
                    failmessageToast.show()
                }


            }
            negativeButton(android.R.string.no){}
        }.show()
        clearSelection()
    }

    /**
     * Opens the editor for a selected row, reading it fresh from the cursor rather than from the
     * cache. With several rows selected, it takes whichever comes last in the hash set's iteration
     * order. The rowid is passed only when the table has one.
     */
    fun showRowDetails() {
        // if this gets triggered then we know there is a row currently selected
        var foundRow = 0
        for(row in selectedRows){
            foundRow = row
        }
        clearSelection()
        val cursor = data!!
        val tableInfo = tableInfo!!

        cursor.moveToPosition(foundRow)

        val rowID = if(tableInfo.hasRowId) cursor.getLong(0) else null

        val editPairs = ArrayList<EditObjectAdapter.EditPair>()
        tableInfo.fields.forEachIndexed { i, f ->
            val v = i + 1
            // NULL shows as an empty string, and a non-null BLOB shows as "Blob".
            val value = if(cursor.isNull(v)) "" else
                when(f.type) {
                    "BLOB" -> "Blob"
                    else -> {
                        cursor.getString(v)
                    }
                }

            editPairs.add(EditObjectAdapter.EditPair(f, value))
        }
        MainActivity.instance.onEvent(OpenEditObject(rowID, editPairs, tableInfo))
    }

    /**
     * Selects rows 0 through count - 1 unless all of them are already selected.
     */
    fun toggleSelectAll() {
        // if not all selected, select all, otherwise deselect everything
        val selectedSize = selectedRows.size
        val cursor = data!!
        if (selectedSize < cursor.count){
            for(i in 0 until cursor.count){
                selectedRows.add(i)
            }
        }
        else {
            selectedRows.clear()
        }
        longClickModeListener?.onSelectionCountChanged(selectedRows.size)
        invalidate()
    }

    /**
     * Leaves selection mode as well as emptying the selection.
     */
    fun clearSelection(){
        selectionMode = false
        selectedRows.clear()
        invalidate()
    }

    fun closeCursor() {
        data?.let { cursor ->
            if(!cursor.isClosed){
                cursor.close()
            }
        }
    }



    /**
     * onScaleBegin records the focus point in content coordinates once per pinch, held by the
     * scaling latch. onScale multiplies zoom by the step factor and clamps it; onDraw then moves
     * the offsets around that point. Example: zoom 4 times 1.5 is 6, which is clamped to 5.
     */
    private inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleBegin(detector: ScaleGestureDetector?): Boolean {
            if(!scaling) {
                scaleFocusX = toContentX(detector!!.focusX)
                scaleFocusY = toContentY(detector.focusY)
                scaling = true
            }
            return true
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            zoom *= detector.scaleFactor
            zoom = Math.max(minZoom, Math.min(zoom, maxZoom))
            return true
        }
    }

    /**
     * Handles flings, which animate the offsets, and long presses, which start row selection.
     */
    private inner class GestureListener: GestureDetector.SimpleOnGestureListener() {
        private var flingElapsed = 0f // not used anymore
        private var startOffsetX = 0f
        private var startOffsetY = 0f
        private var velocityX = 0f
        private var velocityY = 0f
        /**
         * Squared thresholds, compared with squared values: 120 px of travel and 200 px/s of
         * speed.
         */
        private val flingMinDistance = 120 * 120
        private val flingMinVelocity = 200 * 200
        private val flingDuration = 2500F
        private val friction = 0.6


        override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
            val distanceSq = Math.pow((e1!!.x - e2!!.x).toDouble(), 2.0) + Math.pow((e1.y - e2.y).toDouble(), 2.0)
            val velocitySq = Math.pow(velocityX.toDouble(), 2.0) + Math.pow(velocityY.toDouble(), 2.0)
            if (distanceSq > flingMinDistance && velocitySq > flingMinVelocity){
                animating = true
                flingElapsed = 0F
                // Distance to travel: velocity times 0.6^2.5, divided by ln 0.6, divided by zoom.
                // At zoom 1 the factor is about 0.279 / -0.511, roughly -0.546, so 1000 px/s gives
                // -546; negating it in the update makes the content move 546 units in the
                // direction of the fling.
                this.velocityX = (velocityX * Math.pow(friction, flingDuration/1000.0).toFloat()) / Math.log(friction).toFloat() / zoom
                this.velocityY = (velocityY * Math.pow(friction, flingDuration/1000.0).toFloat()) / Math.log(friction).toFloat() / zoom
                startOffsetX = offsetX
                startOffsetY = offsetY
                flingAnimator = ValueAnimator.ofFloat(flingDuration)
                flingAnimator.duration = flingDuration.toLong()
                flingAnimator.interpolator = LinearInterpolator()
                // Each frame reads the animated value as elapsed milliseconds and sets both
                // offsets through EaseOutQuart.ease; onDraw then clamps them, so a fling stops at
                // the table edges.
                flingAnimator.addUpdateListener { animation ->
                    val timeElapsedMillis = animation.animatedValue as Float
                    offsetX = EaseOutQuart.ease(timeElapsedMillis, startOffsetX, -this.velocityX, flingDuration)
                    offsetY = EaseOutQuart.ease(timeElapsedMillis, startOffsetY, -this.velocityY, flingDuration)
                    invalidate()
                }
                // Whether the fling ends or is cancelled, the saved offsets take its final
                // position so the next drag continues from there.
                flingAnimator.addListener(object: Animator.AnimatorListener {
                    override fun onAnimationEnd(animation: Animator) {
                        animating = false
                        savedOffsetX = offsetX
                        savedOffsetY = offsetY
                    }
                    override fun onAnimationCancel(animation: Animator) {
                        animating = false
                        savedOffsetX = offsetX
                        savedOffsetY = offsetY
                    }
                    override fun onAnimationStart(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
                flingAnimator.start()
                return true
            }
            return false
        }

        /**
         * Uses the touch start divided by zoom, like taps do. It starts selection mode with only
         * the pressed row, outside custom view mode and only when not already selecting; presses
         * on the header or below the last row are ignored.
         */
        override fun onLongPress(e: MotionEvent?) {

                if (!inCustomViewMode) {
                    val row = rowAt(touchStartX/zoom, touchStartY/zoom)
                    if(!selectionMode && data != null ){
                        data?.let {cursor ->
                            val count = cursor.count-1
                            if(row >= 0 && count >= row){
                                selectionDone = false
                                selectionMode = true
                                selectedRows.clear()
                                selectedRows.add(row)
                                invalidate()
                                longClickModeListener?.onLongClickModeStart()
                                Toast.makeText(context,"long clicked row " + row, Toast.LENGTH_SHORT).show()
                            }
                        }

                    }

                }

        }
    }

    /**
     * Scales, moves the offsets around the pinch focus, clamps them, then translates. It draws the
     * header background, then the visible rows clipped below the header, and finally the header
     * text and column lines, so the header stays on top. Drawing the header at -offsetY keeps it
     * pinned to the top of the view.
     */
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        canvas?.scale(zoom, zoom)


        // keep the scale focus point in place while zooming
        if(zoom != lastZoom){
            offsetX = toScreenX(scaleFocusX)
            offsetY = toScreenY(scaleFocusY)
        }


        // limit panning past edges
        if(offsetX > 0){
            offsetX = 0f
            savedOffsetX = 0f
        }
        if(offsetY > 0){
            offsetY = 0f
            savedOffsetY = 0f
        }
        // Lowest allowed offset, which puts the row's right edge at the view's right edge.
        // Example: view 1080, rowWidth 1500, zoom 1 gives -420; when the scaled row fits in the
        // view the edge is 0 and horizontal panning is locked.
        var edge = Math.min(0f,displayWidth -rowWidth*zoom)/zoom
        if(offsetX < edge){
            offsetX = edge
            savedOffsetX = edge
        }

        edge = Math.min(0f,displayHeight - tableHeight*zoom)/zoom
        if(offsetY < edge){
            offsetY = edge
            savedOffsetY = edge
        }

        canvas?.translate(offsetX, offsetY)

        lastZoom = zoom


        // header background
        canvas?.drawRect(0f, -offsetY, rowWidth.toFloat(), headerHeight + -offsetY, headerPaint)

        // header selection
        selectedFields.keys.forEach {i ->
            canvas?.drawRect(
                    rowXOffsets[i] - textPaddingHorizontal,
                    -offsetY,
                    rowXOffsets[i] + tableInfo!!.fields[i].width + textPaddingHorizontal,
                    -offsetY + headerHeight,
                    headerHighlightPaint
            )
        }

        // header line
        canvas?.drawLine(0f, -offsetY + headerHeight, rowWidth.toFloat(), -offsetY + headerHeight, tableCellPaint)

        // rows visible in the current viewport
        data?.let { cursor ->
            if (cursor.count > 0) {
                // Example: offsetY -400, header 36, row 36 gives top row floor(364 / 36) = 10; the
                // bottom row is the ceiling of the view's bottom in rows, capped at the last
                // cursor row.
                topVisibleRow = max((Math.floor(((-offsetY - headerHeight) / rowHeight).toDouble())).toInt(), 0)
                bottomVisibleRow = Math.min(
                        Math.ceil((((displayHeight / zoom) - offsetY-headerHeight) / rowHeight).toDouble()).toInt(),
                        cursor.count - 1
                )
                // scrolled down: move cached rows that left the top to the end of the buffer
                if (topVisibleRow > lastTopVisibleRow) {
                    ((lastTopVisibleRow until topVisibleRow)).forEach {

                        if (cursor.count - 1 > bufferedRowCount) {
                            bufferedRowCount++
                            cursor.moveToPosition(bufferedRowCount)
                            rowCache[bufferedRowCount] = refillRowData(rowCache.remove(it)!!)
                        }
                    }
                } else if (topVisibleRow < lastTopVisibleRow) {
                    // scrolled up: move cached rows from the end of the buffer to the top
                    ((topVisibleRow until lastTopVisibleRow)).forEach {
                        if (bufferedRowCount > -1) {
                            cursor.moveToPosition(it)
                            rowCache[it] = refillRowData(rowCache.remove(bufferedRowCount--)!!)
                        }
                    }
                }

                    // Clips row drawing to the area below the pinned header and within the row
                    // width.
                    canvas?.save()
                    dataGridRect.top = -offsetY + headerHeight
                    dataGridRect.left = -offsetX
                    dataGridRect.bottom = dataGridRect.top + displayHeight/zoom
                    dataGridRect.right = dataGridRect.left + rowWidth
                    canvas?.clipRect(dataGridRect)

                    (topVisibleRow..bottomVisibleRow).forEach { rowNow ->
                    val row = rowNow // rowNow is 0 based
                    // Bottom edge of the row in content coordinates; its top is bottom minus
                    // rowHeight.
                    val bottom = rowHeight * (row + 1) + headerHeight


                        if(selectedRows.contains(rowNow)){
                            // bottom minus row to give top offset
                            canvas?.drawRect(
                                    0F,
                                    bottom - rowHeight,
                                    rowWidth.toFloat(),
                                    bottom,
                                    tableCellHighlightedPaint)
                        }

                    // row cell line
                    canvas?.drawLine(
                            0F,
                            bottom,
                            rowWidth.toFloat(),
                            bottom,
                            tableCellPaint)



                    // Rows not in the cache are skipped. Each cell is clipped to its column width
                    // so that long text is cut off, and the text baseline is the row top plus the
                    // vertical padding plus baselineTextHeight.
                    tableInfo?.let { tableInfo ->
                        tableInfo.fields.forEachIndexed { columnNow, column ->
                            rowCache[rowNow]?.let { rowData ->
                            val row = if(!inCustomViewMode) rowData[columnNow +1] else rowData[columnNow]
                            canvas?.save()

                            textRect.top = rowHeight*(rowNow) + headerHeight
                            textRect.left =  rowXOffsets[columnNow]
                            textRect.right = textRect.left + column.width
                            textRect.bottom = textRect.top + rowHeight
                            canvas?.clipRect(textRect)

                            canvas?.drawText(
                                    row,
                                    0,
                                    row.length,
                                    rowXOffsets[columnNow],
                                    rowHeight * (rowNow ) + headerHeight + textPaddingVertical + baselineTextHeight,
                                    textPaint)
                            canvas?.restore()
                            }


                        }

                    }
                }


                // The next frame compares against this value to decide which cache entries to
                // recycle; the restore removes the row clip.
                lastTopVisibleRow = topVisibleRow
                canvas?.restore()

            }
        }


        // draw header on top of regular rows
        // draw the header text
        tableInfo?.let { tableInfo ->
            tableInfo.fields.forEachIndexed { i, column ->
                canvas?.save()
                textRect.left =  rowXOffsets[i]
                textRect.top = -offsetY
                textRect.right = textRect.left + column.width
                textRect.bottom = textRect.top + headerHeight
                canvas?.clipRect(textRect)
                canvas?.drawText(column.displayName, 0, column.displayName.length, rowXOffsets[i], -offsetY+headerPaddingVertical + baselineTextHeight, textPaint)
                canvas?.restore()
                val newX = rowXOffsets[i] + column.width + textPaddingHorizontal
                canvas?.drawLine(newX, 0f, newX, tableHeight, tableCellPaint) // note column line goes at end not start of loop

            }
        }


    }




    /**
     * While a long press has just started selection, events are ignored until the finger lifts.
     * After that, every event goes to the gesture detector, and a small state machine tracks
     * pointers, drag offsets and taps.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {

        if(selectionMode && !selectionDone){
            val action = event.action
            if(action and MotionEvent.ACTION_MASK != MotionEvent.ACTION_UP){
                return true
            }
        }
        val actionIndex = event.actionIndex

        gestureDetector.onTouchEvent(event)

        val action = event.action
        when(action and MotionEvent.ACTION_MASK){
            MotionEvent.ACTION_DOWN -> {
                // A touch that stops a running fling is marked so that lifting it will not count
                // as a tap.
                if(animating){
                    flingAnimator.cancel()
                    clickCancelled = true
                }
                touchDownTime = System.currentTimeMillis()
                pointerCount = 1
                touchStartX = event.x
                touchStartY = event.y
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                pointerCount += 1
            }
            // When one finger is left, the pinch ends and dragging restarts from that finger's
            // position; the saved offsets take the current offsets, so the content does not jump.
            MotionEvent.ACTION_POINTER_UP -> {
                pointerCount -= 1
                scaling = false
                if(pointerCount == 1){ // take the remaining pointer as the new drag start
                    val pc = event.pointerCount
                    for(i in 0 until pc){

                        if(i != actionIndex){
                            touchStartX = event.getX(i)
                            touchStartY = event.getY(i)
                        }
                    }
                }
                savedOffsetX = offsetX
                savedOffsetY = offsetY
            }
            MotionEvent.ACTION_MOVE -> {
                if(touchMode == DRAG_MODE){
                    offsetX = findOffsetX(event)
                    offsetY = findOffsetY(event)
                    dragged = true
                }
            }
            // A tap needs a squared travel under tapSlop and a lift within tapTimeoutMillis; its
            // coordinates are divided by zoom to match columnAt and rowAt.
            MotionEvent.ACTION_UP -> {
                dragged = false
                pointerCount = 0
                savedOffsetX = offsetX
                savedOffsetY = offsetY

                val distanceSq = Math.pow((event.x - touchStartX).toDouble(), 2.0) + Math.pow((event.y - touchStartY).toDouble(), 2.0)
                if(!clickCancelled && distanceSq < tapSlop){
                    if(System.currentTimeMillis()-touchDownTime < tapTimeoutMillis){
                        try {
                            handleCellClick(touchStartX / zoom, touchStartY / zoom)
                        } catch (t: Throwable) {
                            Log.d("Error, click", t.message)
                        }
                    }
                }
                clickCancelled = false

                // Lifting the long-pressing finger ends the phase of ignored events, so later taps
                // toggle rows.
                if(selectionMode && !selectionDone){
                    selectionDone = true
                }
            }
        }

        // With no pointers or more than two, touchMode stays as it was. The scale detector only
        // receives events while exactly two fingers are down.
        when(pointerCount) {
            1 -> touchMode = DRAG_MODE
            2 -> {
                touchMode = SCALE_MODE
                scaleDetector.onTouchEvent(event)
            }
            else -> {
                lastTouchMode
            }
        }


        // Redraws only when dragging has moved the content or a pinch is in progress.
        if(touchMode == DRAG_MODE && dragged || touchMode == SCALE_MODE){
            invalidate()
        }

        return true
    }

    /**
     * Example: a finger moving 100 px at zoom 2 from a saved offset of -50 gives 100 / 2 - 50 = 0.
     */
    private fun findOffsetX(event: MotionEvent): Float {
        return (event.x-touchStartX)/zoom+savedOffsetX
    }

    private fun findOffsetY(event: MotionEvent): Float {
        return (event.y-touchStartY)/zoom+savedOffsetY
    }
}
