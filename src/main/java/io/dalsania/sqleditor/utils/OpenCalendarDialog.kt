package io.dalsania.sqleditor.utils

import io.dalsania.sqleditor.editobject.EditObjectAdapter.DateSelectListener
import org.threeten.bp.temporal.e

/**
 * Carries the listener along with dateTime, so equality also compares listener.
 */
data class OpenCalendarDialog(val dateTime: e, val listener: DateSelectListener) : Event()
