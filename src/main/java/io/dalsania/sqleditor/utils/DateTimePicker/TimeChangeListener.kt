/*
 * Copies each hour and minute chosen in a TimePicker into the shared holder, keeping its date.
 */
package io.dalsania.sqleditor.utils.DateTimePicker

import android.widget.TimePicker
import kotlin.jvm.internal.Ref
import org.threeten.bp.LocalDateTime

class TimeChangeListener(private val localDateTime: Ref.ObjectRef<LocalDateTime>) : TimePicker.OnTimeChangedListener {
    override fun onTimeChanged(view: TimePicker?, hourOfDay: Int, minute: Int) {
        // Seconds and nanoseconds from the starting value are left unchanged.
        localDateTime.element = localDateTime.element.withHour(hourOfDay).withMinute(minute)
    }
}
