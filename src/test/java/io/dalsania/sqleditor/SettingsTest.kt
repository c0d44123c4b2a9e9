/*
 * Drives the settings screen of the running app and checks what it writes to AppPreferences. Each
 * test starts the app, and openSettings then reaches the screen through the piece picker's toolbar
 * menu. The helpers fill the four size fields in one fixed order and read the stored floats back
 * in that same order. Other tests check the preview pane's resize, the About piece, the order in
 * which Back closes the date dialog and the pieces, and that a preference written twice keeps the
 * later value.
 */
package io.dalsania.sqleditor

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import io.dalsania.sqleditor.activities.MainActivity
import io.dalsania.sqleditor.config.Settings
import io.dalsania.sqleditor.editobject.EditObjectAdapter
import io.dalsania.sqleditor.utils.AppPreferences
import io.dalsania.sqleditor.utils.OpenCalendarDialog
import io.dalsania.sqleditor.utils.PreviewPane
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.threeten.bp.Instant
import org.threeten.bp.OffsetDateTime
import java.util.Locale

class SettingsTest : AppTestBase() {

    /**
     * A getter rather than a stored value, so AppPreferences.instance is read at each use instead
     * of once when the test object is built.
     */
    private val prefs get() = AppPreferences.instance

    private fun openSettings() {
        start()
        menu(R.id.toolbar_piece_picker, R.id.menu_settings)
    }

    /**
     * Values go in the order text size, header vertical padding, cell vertical padding, cell
     * horizontal padding, and one save click stores them all; fewer than four values throws
     * IndexOutOfBoundsException.
     */
    private fun sizes(vararg values: String) {
        listOf(R.id.piece_settings_tabletext_edittext, R.id.piece_settings_header_vertical_edittext,
                R.id.piece_settings_cell_vertical_edittext, R.id.piece_settings_cell_horizontal_edittext)
                .forEachIndexed { i, id -> view<EditText>(id).setText(values[i]) }
        click(view<Button>(R.id.piece_settings_tabletext_save))
    }

    /**
     * Same order as sizes(); a key that was never written reads as the 0f default.
     */
    private fun storedSizes() = listOf(prefs.getFloat(Settings.tableTextSize, 0f), prefs.getFloat(Settings.headerTextPaddingVertical, 0f),
            prefs.getFloat(Settings.tableTextPaddingVertical, 0f), prefs.getFloat(Settings.tableTextPaddingHorizontal, 0f))

    @Test
    fun settingsStoreSizesSwitchesAndADatePattern() {
        // The shown sizes are saved as shown where the decimal separator is a comma
        val locale = Locale.getDefault()
        // Restored in finally, so a failing assertion cannot leave the later steps, or other
        // tests, running under the German locale.
        Locale.setDefault(Locale.GERMANY)
        try {
            openSettings()
            // Nothing is typed here, so this saves whatever the fields already show, expected to
            // read back as 14, 8, 4 and 8.
            click(view<Button>(R.id.piece_settings_tabletext_save))
            assertEquals(listOf(14f, 8f, 4f, 8f), storedSizes())
        } finally {
            Locale.setDefault(locale)
        }
        sizes("18", "10", "5", "6")
        assertEquals(listOf(18f, 10f, 5f, 6f), storedSizes())
        // Emptied fields are refilled from the stored values
        sizes("20", "", "", "7")
        // Traced: the first and last fields take 20 and 7, and the two emptied middle fields fall
        // back to the 10 and 5 saved by the previous call.
        assertEquals(listOf(20f, 10f, 5f, 7f), storedSizes())
        // Each click flips its setting, and the assertions below expect all three to be off, so
        // each must start on; note that the warnings box drives isEditWarningsOn and the typecheck
        // box drives isTypeCheckOn.
        click(view<View>(R.id.piece_settings_maxwidth_checkbox))
        click(view<View>(R.id.piece_settings_warnings_checkbox))
        click(view<View>(R.id.piece_settings_typecheck_checkbox))
        assertFalse(AppPreferences.isCellWidthLimited)
        assertFalse(AppPreferences.isTypeCheckOn)
        assertFalse(AppPreferences.isEditWarningsOn)
        click(view<CheckBox>(R.id.piece_settings_calendar_checkbox))
        assertTrue(prefs.getBoolean(Settings.useCustomDateFormat, false))
        // A pattern with an unclosed quote must be refused with the toast, and nothing is stored
        // for it.
        view<EditText>(R.id.piece_settings_calendar_edittext).setText("yyyy-MM-dd'")
        click(view<Button>(R.id.piece_settings_calendar_validate))
        assertEquals(app.getString(R.string.settings_custom_date_invalid_string), toast())
        assertEquals("", prefs.getString(Settings.customDateFormat, ""))
        // The pattern is stored only when Validate accepts it; typing alone writes nothing.
        view<EditText>(R.id.piece_settings_calendar_edittext).setText("yyyy-MM-dd HH:mm")
        click(view<Button>(R.id.piece_settings_calendar_validate))
        assertEquals("yyyy-MM-dd HH:mm", prefs.getString(Settings.customDateFormat, ""))
    }

    @Test
    fun aConfigurationChangeThatKeepsTheWidthStillResizesThePreview() {
        openSettings()
        val preview = view<PreviewPane>(R.id.piece_settings_preview_text)
        val height = preview.displayHeight + 50
        preview.measure(View.MeasureSpec.makeMeasureSpec(preview.displayWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        preview.layout(0, 0, preview.displayWidth, height)
        activity.onConfigurationChanged(app.resources.configuration)
        waitFor { preview.displayHeight == height }
    }

    @Test
    fun aboutOpensAndBackReturns() {
        openSettings()
        // The About piece opens over Settings; the toolbar's back button must pop it, and the Save
        // label shows that Settings is on top again.
        click(view<View>(R.id.piece_settings_about))
        assertTrue(texts().contains(app.getString(R.string.about_text)))
        click(view<View>(R.id.toolbar_back))
        assertTrue(texts().contains(app.getString(R.string.settings_save)))
    }

    @Test
    fun backWalksThePieceStackAndClosesTheDateDialog() {
        openSettings()
        click(view<View>(R.id.piece_settings_about))
        // The date dialog opens through the same event the edit cards send, on top of the About
        // piece.
        activity.onEvent(OpenCalendarDialog(Instant.now(), object : EditObjectAdapter.DateSelectListener {
            override fun onDateSelected(offsetDateTime: OffsetDateTime) {}
        }))
        // The first Back only dismisses the dialog and leaves About showing; the next two Backs
        // pop About and then Settings, down to the screen that offers root access.
        activity.onBackPressed()
        assertNull(activity.datetimepickerDialog)
        assertTrue(texts().contains(app.getString(R.string.about_text)))
        activity.onBackPressed()
        assertTrue(texts().contains(app.getString(R.string.settings_save)))
        activity.onBackPressed()
        assertTrue(texts().contains("Request root access"))
    }

    @Test
    fun aPreferencePutTwiceReadsBackTheSecond() {
        start()
        // The second putValue under the same key must replace the first, not sit beside it.
        prefs.putValue(Settings.customDateFormat, "dd.MM.yyyy")
        prefs.putValue(Settings.customDateFormat, "yyyy/MM/dd")
        assertEquals("yyyy/MM/dd", prefs.getString(Settings.customDateFormat, ""))
    }
}
