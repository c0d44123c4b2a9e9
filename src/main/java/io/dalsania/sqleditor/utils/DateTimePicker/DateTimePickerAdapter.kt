/*
 * Supplies the two ViewPager pages: a DatePicker at position 0 and a TimePicker at every other
 * position. Each page is inflated from its own layout, set up from the fixed starting
 * LocalDateTime, and wired to the listener passed in. The pickers are kept in the lateinit fields
 * when their page is built.
 */
package io.dalsania.sqleditor.utils.DateTimePicker

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.TimePicker
import androidx.viewpager.widget.PagerAdapter
import io.dalsania.sqleditor.R
import org.threeten.bp.LocalDateTime

class DateTimePickerAdapter(private val context: Context,
                            private val localDateTime: LocalDateTime,
                            private val dateChangedListener: DatePicker.OnDateChangedListener,
                            private val timeChangedListener: TimePicker.OnTimeChangedListener) : PagerAdapter() {

    /**
     * These fields are set only when their page is instantiated. Calling setTime before page 1
     * exists throws.
     */
    lateinit var timePicker: TimePicker
    lateinit var datePicker: DatePicker

    private val titles = arrayOf(
            context.getString(R.string.date),
            context.getString(R.string.time)
    )

    override fun instantiateItem(container: ViewGroup, pos: Int): Any {

        val ret: View
        when (pos) {
            0 -> {
                ret = LayoutInflater.from(context).inflate(R.layout.datetimepicker_date, container, false).apply {
                    datePicker = this as DatePicker
                    // LocalDateTime months are 1–12, while DatePicker wants 0–11, so June (6) is
                    // passed as 5.
                    datePicker.init(localDateTime.year, localDateTime.monthValue - 1, localDateTime.dayOfMonth, dateChangedListener)
                }
            }
            else -> {
                ret = LayoutInflater.from(context).inflate(R.layout.datetimepicker_time, container, false).apply {
                    timePicker = this as TimePicker
                    // setTime is called before the listener is attached, so setting the start time
                    // does not write back through the listener.
                    setTime(localDateTime.hour, localDateTime.minute)
                    timePicker.setOnTimeChangedListener(timeChangedListener)
                }
            }
        }
        // PagerAdapter expects instantiateItem to attach the page itself. The returned view is
        // also the key object that isViewFromObject checks.
        container.addView(ret)
        return ret
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    override fun getCount() = 2

    fun setTime(hour: Int, minute: Int) {
        // Below API 23 only currentHour and currentMinute exist; from API 23 the hour and minute
        // properties are used.
        if (Build.VERSION.SDK_INT < 23) {
            timePicker.currentHour = hour
            timePicker.currentMinute = minute
        } else {
            timePicker.hour = hour
            timePicker.minute = minute
        }
    }

    /**
     * Position 0 is titled with the date string and position 1 with the time string; any other
     * index would be out of bounds.
     */
    override fun getPageTitle(position: Int) = titles[position]
}
