/*
 * Builds a two-tab date and time dialog body and reports the chosen LocalDateTime through
 * Callback. One Ref holder is shared by the date and time listeners. Each listener replaces only
 * its own fields, so edits on either tab add up to one value. OK reads that holder and Cancel only
 * signals. init must run before anything is shown, because the inflated layout is added only at
 * its end.
 */
package io.dalsania.sqleditor.utils.DateTimePicker

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import io.dalsania.sqleditor.R
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.temporal.Temporal

class DateTimePicker(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    interface Callback {
        fun onDateTimeSelected(dateTime: LocalDateTime)
        fun onCancel()
    }

    fun init(callbackListener: Callback, initialDateTime: Temporal) {
        // view setup
        val view = LayoutInflater.from(context).inflate(R.layout.datetimepicker_layout, this, false)
        val pager = view.findViewById<ViewPager>(R.id.datetimepicker_viewpager)
        // With two pages this keeps both pickers alive. The adapter would rebuild a page from the
        // starting value and lose edits made on it.
        pager.offscreenPageLimit = 3

        // adapter setup
        val localDateTime = Ref.ObjectRef<LocalDateTime>().apply {
            // Any Temporal type not matched below, such as a ZonedDateTime, leaves this default of
            // the current date and time.
            element = LocalDateTime.now()
        }
        when (initialDateTime) {
            is LocalDateTime -> localDateTime.element = initialDateTime
            is OffsetDateTime -> {
                localDateTime.element = initialDateTime.toLocalDateTime()
            }
            is LocalDate -> {
                // A bare date opens at 00:00 on that day.
                localDateTime.element = initialDateTime.atTime(LocalTime.MIDNIGHT)
            }
            is LocalTime -> {
                // A bare time is placed on today's date.
                localDateTime.element = initialDateTime.atDate(LocalDate.now())
            }
            is Instant -> {
                // An Instant is read at the device's current UTC offset, so the same Instant shows
                // a different wall-clock time in another zone.
                localDateTime.element = initialDateTime.atOffset(OffsetDateTime.now().offset).toLocalDateTime()
            }
        }
        val dateChangedListener = DateChangeListener(localDateTime)
        val timeChangedListener = TimeChangeListener(localDateTime)
        // The adapter gets only the starting value, to set up its pickers. Later edits flow
        // through the listeners into the shared holder.
        val adapter = DateTimePickerAdapter(context, localDateTime.element, dateChangedListener, timeChangedListener)
        pager.adapter = adapter

        // buttons
        view.findViewById<TextView>(R.id.datetimepicker_ok).onClick {
            // OK reports the holder as it stands at click time, including edits from both tabs.
            callbackListener.onDateTimeSelected(localDateTime.element)
        }
        view.findViewById<TextView>(R.id.datetimepicker_cancel).onClick {
            callbackListener.onCancel()
        }

        // tabs, then add view
        view.findViewById<TabLayout>(R.id.datetimepicker_tabs).setupWithViewPager(pager)

        addView(view)
    }

}
