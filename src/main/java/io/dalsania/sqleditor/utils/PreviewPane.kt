/*
 * Draws a two-cell sample table: a filled header cell centred in the left half and an outlined
 * body cell centred in the right half. Both cells use the text size and paddings stored in
 * AppPreferences. refreshMetrics turns those settings into pixel sizes kept in fields, and onDraw
 * reads those fields together with displayWidth and displayHeight to place both rectangles. The
 * size is stored once by a one-shot layout listener and afterwards only by onConfigChange. After a
 * preference change, refreshMetrics must be called again for the preview to follow.
 */
package io.dalsania.sqleditor.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewTreeObserver
import androidx.core.content.ContextCompat
import io.dalsania.sqleditor.R
import io.dalsania.sqleditor.config.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.min

class PreviewPane(context: Context, attrs: AttributeSet) : View(context, attrs) {

    var textHeight = 0f
    var baselineTextHeight = 0f
    var headerWidth = 0f
    var cellWidth = 0f

    var headerVerticalPadding = 0f
    var cellHorizontalPadding = 0f
    var cellVerticalPadding = 0f

    var headerRect = RectF(0f, 0f, 0f, 0f)
    var cellRect = RectF(0f, 0f, 0f, 0f)

    /**
     * Converted from 8 sp to pixels; every rectangle keeps this gap from the view edges and from
     * the centre line.
     */
    var minPadding: Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8f, context.resources.displayMetrics)
    val textPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val headerPaint: Paint = Paint()
    val tableCellPaint: Paint = Paint()

    /**
     * These start at 1 and hold the last stored size rather than the live measuredWidth; onDraw
     * uses them until layout or onConfigChange updates them.
     */
    var displayWidth = 1
    var displayHeight = 1

    init {
        viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener{
            override fun onGlobalLayout() {
                // ICE_CREAM_SANDWICH_MR1 is API 15, so API 16 and above use
                // removeOnGlobalLayoutListener and older versions the deprecated name; either way,
                // the listener runs only once.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                } else {
                    viewTreeObserver.removeGlobalOnLayoutListener(this)
                }

                displayWidth = measuredWidth
                displayHeight = measuredHeight

                refreshMetrics()

            }

        })

        headerPaint.color = ContextCompat.getColor(context, R.color.colorAccentLight)
        headerPaint.style = Paint.Style.FILL
        tableCellPaint.strokeWidth = 4f
        tableCellPaint.color = ContextCompat.getColor(context, R.color.very_light_grey)
        tableCellPaint.style = Paint.Style.STROKE
        refreshMetrics()


    }

    fun refreshMetrics(){

        // Text size is in sp and the paddings below are in dp; when no preference is stored, the
        // defaults are 14, 8, 4 and 4, and all become pixels here.
        val textSize = AppPreferences.instance.getFloat(Settings.tableTextSize, 14f)
        textPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, context.resources.displayMetrics)
        val rect = Rect()
        // "1y" has both a tall digit and a descender, so its bounds give the full text height used
        // for cell sizing.
        textPaint.getTextBounds("1y", 0, 2, rect)
        textHeight = rect.height().toFloat()
        textPaint.getTextBounds("o", 0, 1, rect) // to extract baseline
        // Centres the x-height inside the full text height: with textHeight 30 and an "o" height
        // of 16, this gives 16 + 7 = 23, the offset from the text top to the baseline passed to
        // drawText.
        baselineTextHeight = rect.height() + (textHeight - rect.height()) / 2

        headerWidth = textPaint.measureText("Header1p")
        cellWidth = textPaint.measureText("Cell2y")

        val headerVerticalPaddingDp = AppPreferences.instance.getFloat(Settings.headerTextPaddingVertical, 8f)
        headerVerticalPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, headerVerticalPaddingDp, context.resources.displayMetrics)
        val cellVerticalPaddingDp = AppPreferences.instance.getFloat(Settings.tableTextPaddingVertical, 4f)
        cellVerticalPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cellVerticalPaddingDp, context.resources.displayMetrics)
        val cellHorizontalPaddingDp = AppPreferences.instance.getFloat(Settings.tableTextPaddingHorizontal, 4f)
        cellHorizontalPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cellHorizontalPaddingDp, context.resources.displayMetrics)

        this.invalidate()

    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // Centres the header in the left half, clamped by minPadding. With displayWidth 1080,
        // headerWidth 200 and horizontal padding 10, left is max(minPadding, (540 − 200 − 20)/2) =
        // 160 and right is min(540 − minPadding, 380), so the box spans 160 to 380 around x = 270.
        headerRect.left = max(minPadding, ((this.displayWidth / 2f) - headerWidth - (cellHorizontalPadding*2f) )/2f)
        headerRect.top = max(minPadding, (this.displayHeight - textHeight - (headerVerticalPadding*2f))/2f)
        headerRect.right = min((this.displayWidth / 2f)- minPadding, headerRect.left + headerWidth + (cellHorizontalPadding*2f))
        headerRect.bottom = min(this.displayHeight - minPadding, headerRect.top + textHeight + (headerVerticalPadding*2f))
        // The clip cuts off text wider than a clamped rectangle, and save/restore keeps that clip
        // from affecting the body cell.
        canvas?.save()
        canvas?.clipRect(headerRect)
        canvas?.drawRect(headerRect, headerPaint)
        // The stroke is centred on the edge, so the clip leaves about half of the 4 px border
        // visible.
        canvas?.drawRect(headerRect, tableCellPaint)
        canvas?.drawText("Header1p", headerRect.left+cellHorizontalPadding, headerRect.top+headerVerticalPadding+baselineTextHeight, textPaint)
        canvas?.restore()

        // Uses the same centring in the right half, shifted by displayWidth/2: with cellWidth 150,
        // left is 540 + (540 − 150 − 20)/2 = 725 and right is 895.
        cellRect.left = max((this.displayWidth / 2f) + minPadding, (((this.displayWidth / 2f)-cellWidth-(cellHorizontalPadding*2f)) / 2f) + (this.displayWidth / 2f))
        cellRect.top = max(minPadding, (this.displayHeight - textHeight - (cellVerticalPadding*2f))/2f)
        cellRect.right = min(this.displayWidth- minPadding, cellRect.left + cellWidth + (cellHorizontalPadding*2f))
        cellRect.bottom = min(this.displayHeight - minPadding, cellRect.top + textHeight + (cellVerticalPadding*2f))
        canvas?.save()
        canvas?.clipRect(cellRect)
        canvas?.drawRect(cellRect, tableCellPaint)
        canvas?.drawText("Cell2y", cellRect.left+cellHorizontalPadding, cellRect.top+cellVerticalPadding+baselineTextHeight, textPaint)
        canvas?.restore()


    }

    /**
     * Polls every 31 ms until measuredWidth differs from the stored width, or for about a second
     * when it keeps its width, then stores the new size and redraws on the main thread.
     */
    fun onConfigChange(){

        GlobalScope.launch(Dispatchers.Main) {

            // wait until the view has been measured with its new width
            val displayPrep = async(Dispatchers.Default) {
                // The post-increment lets the check pass for polls 0 through 31, so at most 32
                // delays run before the size is taken anyway.
                var polls = 0
                while (this@PreviewPane.displayWidth == measuredWidth && polls++ < 32){
                    delay(31)
                }

                // Stores the measured size whether or not the width changed, so a timeout still
                // records the current height.
                displayWidth = measuredWidth
                displayHeight = measuredHeight

            }
            // Awaiting here keeps invalidate on the Main dispatcher and after the new size is
            // stored, so onDraw sees it.
            displayPrep.await()
            invalidate()

        }



    }

}
