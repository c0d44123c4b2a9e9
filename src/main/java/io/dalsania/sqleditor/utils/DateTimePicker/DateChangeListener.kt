/*
 * Copies each date chosen in a DatePicker into the shared holder, keeping its time of day.
 */
package io.dalsania.sqleditor.utils.DateTimePicker

import android.widget.DatePicker
import kotlin.jvm.internal.Ref
import org.threeten.bp.LocalDateTime

class DateChangeListener(private val localDateTime: Ref.ObjectRef<LocalDateTime>) : DatePicker.OnDateChangedListener {
    override fun onDateChanged(picker: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        // DatePicker months are zero-based, so March arrives as 2 and is stored as month 3.
        localDateTime.element = localDateTime.element.withYear(year).withMonth(monthOfYear + 1).withDayOfMonth(dayOfMonth)
    }

}
