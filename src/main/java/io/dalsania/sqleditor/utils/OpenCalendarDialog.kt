/*
 * Event carrying a Temporal date-time and the DateSelectListener for a calendar dialog.
 */
package io.dalsania.sqleditor.utils

import io.dalsania.sqleditor.editobject.EditObjectAdapter.DateSelectListener
import org.threeten.bp.temporal.Temporal

data class OpenCalendarDialog(val dateTime: Temporal, val listener: DateSelectListener) : Event()
