/*
 * Builds the settings screen as a Piece by inflating its layout into the given container and
 * wiring each option row. Every setup method reads the current value from the AppPreferences
 * singleton into its widget, then attaches a listener that writes changes back. Checkboxes store
 * on every toggle, while the size fields and the custom date pattern are stored only after their
 * Save or Validate button checks them. Navigation to the previous screen and to About goes through
 * events sent to MainActivity.instance. The PreviewPane is refreshed after sizes are saved and
 * gets onConfigChange when the piece is destroyed.
 */
package io.dalsania.sqleditor.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.constraintlayout.widget.ConstraintLayout

import io.dalsania.sqleditor.R
import io.dalsania.sqleditor.R.id as ViewIds
import io.dalsania.sqleditor.activities.MainActivity
import io.dalsania.sqleditor.config.Settings
import io.dalsania.sqleditor.picker.Piece
import io.dalsania.sqleditor.utils.AppPreferences
import io.dalsania.sqleditor.utils.GoBack
import io.dalsania.sqleditor.utils.OpenAbout
import io.dalsania.sqleditor.utils.PreviewPane
import io.dalsania.sqleditor.utils.SqlEditorUtils

import java.text.NumberFormat
import java.util.Locale

import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter

/**
 * A settings page built entirely in init, so all widgets hold their stored values and listeners as
 * soon as the piece is constructed.
 */
class SettingsPiece(context: Context,
                    containerVG: ViewGroup) : Piece(context) {

    init {
        // Must run before anything else here, because every later lookup goes through view, which
        // this call fills from the layout.
        inflateView(R.layout.piece_settings, containerVG)

        val back = view.findViewById<ImageView>(ViewIds.toolbar_back)
        back.setOnClickListener {
            // The back arrow does not close anything itself; it hands a GoBack event to
            // MainActivity, which decides what to show next.
            MainActivity.instance.onEvent(GoBack("placeholder"))
        }

        // Each setup method touches only its own views and preference keys, so their order does
        // not change the result.
        setupTextSizeOption()
        setupCellLimitOption()
        setupWarningsOption()
        setupTypeCheckOption()
        setupCalendarOption()
        setupUpgradeOption()
        setupMailOption()
        setupAboutOption()
        setupVersionText()
    }


    /**
     * The stored pattern is shown in the field even when the custom format is off, so turning it
     * back on restores the earlier text; only the enabled state follows useCustomDateFormat.
     */
    fun setupCalendarOption(){
        val customDateFormat = AppPreferences.instance.getString(Settings.customDateFormat,"")
        val useCustom = AppPreferences.instance.getBoolean(Settings.useCustomDateFormat, false)
        // Opens the DateTimeFormatter reference page in a browser through an ACTION_VIEW intent
        // with the BROWSABLE category.
        view.findViewById<ImageView>(ViewIds.piece_settings_calendar_link).setOnClickListener{
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.addCategory("android.intent.category.BROWSABLE")
            intent.data = Uri.parse("https://developer.android.com/reference/java/time/format/DateTimeFormatter.html")
            context.startActivity(intent)
        }
        if (useCustom){
            view.findViewById<CheckBox>(ViewIds.piece_settings_calendar_checkbox).isChecked = true
            if (customDateFormat.isNotEmpty()){
                view.findViewById<EditText>(ViewIds.piece_settings_calendar_edittext).setText(customDateFormat)
            }
            view.findViewById<EditText>(ViewIds.piece_settings_calendar_edittext).isEnabled = true
            view.findViewById<Button>(ViewIds.piece_settings_calendar_validate).isEnabled = true
        } else {
            view.findViewById<CheckBox>(ViewIds.piece_settings_calendar_checkbox).isChecked = false
            if (customDateFormat.isNotEmpty()){
                view.findViewById<EditText>(ViewIds.piece_settings_calendar_edittext).setText(customDateFormat)
            }
            view.findViewById<EditText>(ViewIds.piece_settings_calendar_edittext).isEnabled = false
            view.findViewById<Button>(ViewIds.piece_settings_calendar_validate).isEnabled = false

        }
        // Attached after the initial isChecked is set, so restoring the saved state does not write
        // it back; toggling saves the flag at once but does not save the pattern text.
        view.findViewById<CheckBox>(ViewIds.piece_settings_calendar_checkbox).setOnCheckedChangeListener{ _, b ->
            AppPreferences.instance.putValue(Settings.useCustomDateFormat, b)
            view.findViewById<EditText>(ViewIds.piece_settings_calendar_edittext).isEnabled = b
            view.findViewById<Button>(ViewIds.piece_settings_calendar_validate).isEnabled = b
        }
        view.findViewById<Button>(ViewIds.piece_settings_calendar_validate).setOnClickListener{
            val dateString: String = view.findViewById<EditText>(ViewIds.piece_settings_calendar_edittext).text.toString()
            // An empty pattern is refused here and never reaches the preferences, so the stored
            // pattern keeps its last valid value.
            if (dateString.isEmpty()){
                Toast.makeText(context,R.string.settings_custom_date_no_string, Toast.LENGTH_SHORT).show()
            } else {
                try {
                    // The pattern is valid only if the current time can be formatted with it and parsed back
                    val formatted = ZonedDateTime.now().format(DateTimeFormatter.ofPattern(dateString))
                    // parseBest tries the queries in the order given, so a time-only pattern such
                    // as HH:mm resolves to a LocalTime. A pattern whose output cannot be read back
                    // throws, and the preference is left unchanged.
                    DateTimeFormatter.ofPattern(dateString).parseBest(formatted, ZonedDateTime.FROM, LocalDateTime.FROM, LocalDate.FROM, LocalTime.FROM)
                    AppPreferences.instance.putValue(Settings.customDateFormat, dateString)
                    Toast.makeText(context,R.string.settings_custom_date_valid_string, Toast.LENGTH_SHORT).show()
                } catch (ex: Exception){
                    Toast.makeText(context,R.string.settings_custom_date_invalid_string, Toast.LENGTH_SHORT).show()

                }
            }
        }

    }

    /**
     * Four float settings share one Save button, with defaults 14 for text size, 8 for header
     * vertical padding, 4 for cell vertical padding and 8 for cell horizontal padding; the signed
     * flag lets a minus sign be typed.
     */
    fun setupTextSizeOption() {
        view.findViewById<EditText>(ViewIds.piece_settings_tabletext_edittext).inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
        // Float.toString shows a stored 14f as "14.0", which is the dot-decimal form the save
        // handler parses.
        view.findViewById<EditText>(ViewIds.piece_settings_tabletext_edittext).setText(AppPreferences.instance.getFloat(Settings.tableTextSize, 14f).toString())
        view.findViewById<EditText>(ViewIds.piece_settings_header_vertical_edittext).inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
        view.findViewById<EditText>(ViewIds.piece_settings_header_vertical_edittext).setText(AppPreferences.instance.getFloat(Settings.headerTextPaddingVertical, 8f).toString())
        view.findViewById<EditText>(ViewIds.piece_settings_cell_vertical_edittext).inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
        view.findViewById<EditText>(ViewIds.piece_settings_cell_vertical_edittext).setText(AppPreferences.instance.getFloat(Settings.tableTextPaddingVertical, 4f).toString())
        view.findViewById<EditText>(ViewIds.piece_settings_cell_horizontal_edittext).inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
        view.findViewById<EditText>(ViewIds.piece_settings_cell_horizontal_edittext).setText(AppPreferences.instance.getFloat(Settings.tableTextPaddingHorizontal, 8f).toString())

        view.findViewById<Button>(ViewIds.piece_settings_tabletext_save).setOnClickListener{
            // The fields show Float.toString and take a dot, so the numbers are read with a dot in
            // every locale. parse(String) reads only a leading number, so "12abc" gives 12.
            val nf: NumberFormat = NumberFormat.getInstance(Locale.ROOT)
            var newTextSize: String = view.findViewById<EditText>(ViewIds.piece_settings_tabletext_edittext).text.toString()
            var newHeaderPad: String = view.findViewById<EditText>(ViewIds.piece_settings_header_vertical_edittext).text.toString()
            var newCellVPad: String = view.findViewById<EditText>(ViewIds.piece_settings_cell_vertical_edittext).text.toString()
            var newCellHPad: String = view.findViewById<EditText>(ViewIds.piece_settings_cell_horizontal_edittext).text.toString()
            // Each empty field is refilled from its stored value.
            if (newTextSize.isEmpty()){
                newTextSize = AppPreferences.instance.getFloat(Settings.tableTextSize, 14f).toString()
                view.findViewById<EditText>(ViewIds.piece_settings_tabletext_edittext).setText(newTextSize)
            }
            if (newHeaderPad.isEmpty()){
                newHeaderPad = AppPreferences.instance.getFloat(Settings.headerTextPaddingVertical, 8f).toString()
                view.findViewById<EditText>(ViewIds.piece_settings_header_vertical_edittext).setText(newHeaderPad)
            }
            if (newCellVPad.isEmpty()){
                newCellVPad = AppPreferences.instance.getFloat(Settings.tableTextPaddingVertical, 4f).toString()
                view.findViewById<EditText>(ViewIds.piece_settings_cell_vertical_edittext).setText(newCellVPad)
            }
            if (newCellHPad.isEmpty()){
                newCellHPad = AppPreferences.instance.getFloat(Settings.tableTextPaddingHorizontal, 8f).toString()
                view.findViewById<EditText>(ViewIds.piece_settings_cell_horizontal_edittext).setText(newCellHPad)
            }

            // All four fields are parsed before any value is stored, so one bad field, such as
            // "abc" giving a ParseException, leaves all four preferences as they were.
            try {
                // parse returns a Long or a Double, and toFloat converts either one, so "12.5"
                // gives 12.5f and "12" gives 12f.
                val parsedTextSize = nf.parse(newTextSize).toFloat()
                val parsedHeaderPad = nf.parse(newHeaderPad).toFloat()
                val parsedCellVPad = nf.parse(newCellVPad).toFloat()
                val parsedCellHPad = nf.parse(newCellHPad).toFloat()

                AppPreferences.instance.putValue(Settings.tableTextSize, parsedTextSize)
                AppPreferences.instance.putValue(Settings.headerTextPaddingVertical, parsedHeaderPad)
                AppPreferences.instance.putValue(Settings.tableTextPaddingVertical, parsedCellVPad)
                AppPreferences.instance.putValue(Settings.tableTextPaddingHorizontal, parsedCellHPad)

                Toast.makeText(context,R.string.settings_size_saved, Toast.LENGTH_SHORT).show()
                // Runs only after all four values are stored and is skipped when parsing fails.
                view.findViewById<PreviewPane>(ViewIds.piece_settings_preview_text).refreshMetrics()
            } catch (e: Exception){
                Toast.makeText(context,R.string.settings_parse_failed_float, Toast.LENGTH_SHORT).show()
            }
        }
    }


    // The checkboxes below are "off" switches, so the stored flags hold the inverse of their state
    fun setupCellLimitOption() {
        // A stored true shows the box unchecked. Checking it stores false, and with nothing stored
        // the default true leaves it unchecked.
        view.findViewById<AppCompatCheckBox>(ViewIds.piece_settings_maxwidth_checkbox).isChecked = ! AppPreferences.instance.getBoolean(Settings.limitCellWidth, true)
        // The listener is attached after the initial state is set, so loading the screen does not
        // write the flag back.
        view.findViewById<AppCompatCheckBox>(ViewIds.piece_settings_maxwidth_checkbox).setOnCheckedChangeListener { _, b ->
            AppPreferences.instance.putValue(Settings.limitCellWidth, !b)
        }
    }

    fun setupWarningsOption() {
        // Same inverse mapping as the cell-width box: checking the box turns editWarningsOn off.
        view.findViewById<AppCompatCheckBox>(ViewIds.piece_settings_warnings_checkbox).isChecked = ! AppPreferences.instance.getBoolean(Settings.editWarningsOn, true)
        view.findViewById<AppCompatCheckBox>(ViewIds.piece_settings_warnings_checkbox).setOnCheckedChangeListener { _, b ->
            AppPreferences.instance.putValue(Settings.editWarningsOn, !b)
        }
    }

    fun setupTypeCheckOption() {
        // Same inverse mapping: checking the box stores typeCheckOn as false, with the default
        // true showing it unchecked.
        view.findViewById<AppCompatCheckBox>(ViewIds.piece_settings_typecheck_checkbox).isChecked = ! AppPreferences.instance.getBoolean(Settings.typeCheckOn, true)
        view.findViewById<AppCompatCheckBox>(ViewIds.piece_settings_typecheck_checkbox).setOnCheckedChangeListener { _, b ->
            AppPreferences.instance.putValue(Settings.typeCheckOn, !b)
        }
    }

    fun setupUpgradeOption() {
        view.findViewById<ConstraintLayout>(ViewIds.piece_settings_upgrade).visibility = View.GONE
        view.findViewById<ConstraintLayout>(ViewIds.piece_settings_upgrade).setOnClickListener{
        }
        // The tick shows only when SqlEditorUtils.upgradePassword(context) returns true, and is
        // checked once when the piece is built.
        val upgradeTick = view.findViewById<ImageView>(ViewIds.piece_settings_upgrade_tick)
        if (SqlEditorUtils.upgradePassword(context)) {
            upgradeTick.visibility = View.VISIBLE
        } else {
            upgradeTick.visibility = View.GONE
        }
    }

    fun setupMailOption() {
        view.findViewById<ConstraintLayout>(ViewIds.piece_settings_email).setOnClickListener{
            // ACTION_SEND with text/plain and one recipient in EXTRA_EMAIL; the chooser lets the
            // user pick which app sends it.
            Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@mail.example"))
            }.also { context.startActivity(Intent.createChooser(it, "Send Email")) }
        }

    }

    fun setupAboutOption() {
        view.findViewById<ConstraintLayout>(ViewIds.piece_settings_about).setOnClickListener{
            // As with the back arrow, the About screen is opened through a MainActivity event
            // rather than started from here.
            MainActivity.instance.onEvent(OpenAbout(""))
        }
    }

    fun setupVersionText() {
        // The version label is a fixed string set here, not read from the package info.
        view.findViewById<TextView>(ViewIds.piece_settings_version_desc).text = "1.0.5"
    }

    /**
     * When the piece is torn down, the preview pane gets onConfigChange.
     */
    override fun onDestroy() {
        view.findViewById<PreviewPane>(ViewIds.piece_settings_preview_text).onConfigChange()
    }
}
