/*
 * Runs the app's single screen as a stack of "pieces", each owning a view that sits at child index
 * 0 of `container`. Moving forward pushes the current piece onto the static `pieceStack`, and Back
 * pops it. onCreate sets up crash reporting, the Realm instance, root and storage-permission
 * checks, then shows either the permissions piece or the picker, handles any share intent and
 * starts in-app billing. onEvent turns events raised by pieces into push, pop or refresh steps.
 * All navigation state lives in the companion object, so every instance of the activity in the
 * process shares it.
 */
package io.dalsania.sqleditor.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.database.sqlite.SQLiteDatabase
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.crashlytics.android.Crashlytics
import com.jakewharton.threetenabp.AndroidThreeTen
import com.stericson.RootShell.RootShell

import io.dalsania.sqleditor.R
import io.dalsania.sqleditor.config.Settings
import io.dalsania.sqleditor.googlebilling.IabHelper
import io.dalsania.sqleditor.picker.Piece
import io.dalsania.sqleditor.picker2.PickerPagerAdapter
import io.dalsania.sqleditor.picker2.PickerPiece
import io.dalsania.sqleditor.pieces.AppViewPiece
import io.dalsania.sqleditor.pieces.about.AboutPiece
import io.dalsania.sqleditor.pieces.freeform.FreeformDisplayPiece
import io.dalsania.sqleditor.pieces.freeform.FreeformInputPiece
import io.dalsania.sqleditor.pieces.permissions.PermissionsPiece
import io.dalsania.sqleditor.editobject.EditObjectPiece
import io.dalsania.sqleditor.filter.FilterPiece
import io.dalsania.sqleditor.pieces2.TableListPiece
import io.dalsania.sqleditor.pieces3.TableViewPiece
import io.dalsania.sqleditor.settings.SettingsPiece
import io.dalsania.sqleditor.utils.*
import io.dalsania.sqleditor.utils.DateTimePicker.DateTimePicker
import io.fabric.sdk.android.Fabric
import io.realm.Realm

import java.nio.charset.Charset

import org.threeten.bp.LocalDateTime
import org.threeten.bp.OffsetDateTime


class MainActivity : AppCompatActivity() {
    /**
     * Holds the current piece's view at index 0; a dummy_view inflated after it gives focus a
     * place to go when input fields are cleared.
     */
    lateinit var container: LinearLayout
    lateinit var appPrefs: AppPreferences
    /**
     * Non-null only while a date/time picker overlay is attached to container; onBackPressed
     * removes it before any piece is popped.
     */
    var datetimepickerDialog: View? = null

    /**
     * Created in initBilling and disposed and nulled in onDestroy, so every use goes through a
     * safe call.
     */
    private var billingHelper: IabHelper? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fabric.with(this, Crashlytics())
        setContentView(R.layout.activity_main)
        // Kept in the companion so other code can reach it; finish closes it.
        currentAppRealm = Realm.getDefaultInstance()
        appPrefs = AppPreferences.instance
        // A later instance overwrites this static reference.
        instance = this
        container = findViewById<LinearLayout>(R.id.container)

        // Loads the time zone data that ThreeTen needs before OffsetDateTime.now() is used by the
        // calendar dialog in onEvent.
        AndroidThreeTen.init(this)

        // When AppPreferences.isRootAccessGiven is true, the live RootShell answer is stored under
        // Settings.rootAccessGiven before RootFileUtils.setPermissions runs.
        if (AppPreferences.isRootAccessGiven) {
            val rootAccess = RootShell.isAccessGiven()
            appPrefs.putValue(Settings.rootAccessGiven, rootAccess)
            RootFileUtils.setPermissions(this)

        }
        // Storage write permissions
        appPrefs.putValue(Settings.writePermissions, false)
        // The flag was just reset to false, so it ends up true only if permission is already held
        // here or is granted later in onRequestPermissionsResult.
        val perm = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (perm != PackageManager.PERMISSION_GRANTED) {
            // firstRun defaults to true when it has never been stored, so the system dialog is
            // shown once and its answer arrives in onRequestPermissionsResult. On later runs
            // without the permission, PermissionsPiece is shown instead of asking again.
            if (appPrefs.getBoolean(Settings.firstRun, true)) {
                appPrefs.putValue(Settings.firstRun, false)
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), Settings.permissionRequestCode)
            } else {
                currentPiece = PermissionsPiece(this, container)
                container.addView(currentPiece?.view, 0)
            }
        } else {
            appPrefs.putValue(Settings.writePermissions, true)
            showDefaultPiece()
        }

        // Check intent
        handleIntent(intent)


        // Any exception from billing setup is caught, so onCreate still completes without billing.
        try {
            initBilling()
        } catch (e: Exception) {
        }

    }


    /**
     * Share intents that arrive while the activity is alive are handled here; the intent is passed
     * straight on and not stored with setIntent.
     */
    override fun onNewIntent(intent: Intent?) {
        handleIntent(intent)
    }


    /**
     * Has three cases. With nothing shown and an empty stack, a new PickerPiece is created. With
     * nothing shown but a non-empty stack, the top entry is popped. Otherwise the current piece
     * gets onShow, its parent is cleared, dummy_view is re-added and the piece view goes back at
     * index 0. If the view has no parent, the cast fails and is only logged, and the view is still
     * added.
     */
    fun showDefaultPiece() {
        if (currentPiece == null && pieceStack.size == 0) {
            currentPiece = PickerPiece(this, container)
            container.addView(currentPiece?.view, 0)
        } else if (currentPiece == null && pieceStack.size > 0) {
            popPiece()
        } else {
            if (currentPiece != null) {
                currentPiece?.onShow()
                try {
                    (currentPiece?.view?.parent as ViewGroup).removeAllViews()
                    val inflater = LayoutInflater.from(this);
                    // Empty view that takes the focus away from input fields
                    container.addView(inflater.inflate(R.layout.dummy_view, container, false))
                } catch (e: Throwable) {
                    Log.d("Error, ", e.message)
                }
                container.addView(currentPiece?.view, 0)
            }
        }
    }

    /**
     * Acts only on ACTION_SEND; other actions, including a normal launch, change nothing.
     */
    fun handleIntent(intent: Intent?) {
        if (intent == null){ return }
        if (intent.action == Intent.ACTION_SEND) {
            val intentAction = intent.action
            val type = intent.type
            // rebuild stack if picker isn't already there
            if (currentPiece !is PickerPiece && pieceStack.size > 0) {
                if (pieceStack[0] is PickerPiece) {
                    currentPiece = pieceStack[0]
                    pieceStack = ArrayList<Piece>()
                    container.removeAllViews()
                    val inflater = LayoutInflater.from(this);
                    // Empty view that takes the focus away from input fields
                    container.addView(inflater.inflate(R.layout.dummy_view, container, false))
                    container.addView(currentPiece?.view, 0)
                } else {
                    pieceStack = ArrayList<Piece>()
                    container.removeAllViews()
                    val inflater = LayoutInflater.from(this);
                    // Empty view that takes the focus away from input fields
                    container.addView(inflater.inflate(R.layout.dummy_view, container, false))
                    showDefaultPiece()
                }
            }
            // intentAction already equals ACTION_SEND here, so the else branch is reached only
            // when the MIME type is null.
            if (Intent.ACTION_SEND == intentAction && type != null) {
                var mUri: Uri? = null
                // On API 16 and later, the URI comes from the first ClipData item; the intent's
                // data is the fallback when that yields nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    val mClipData = intent.clipData
                    val mClipItem = mClipData?.getItemAt(0)
                    mUri = mClipItem?.uri
                }
                if (mUri == null) {
                    mUri = intent.getData()
                }
                if (mUri != null) {
                    // A URI that can't be mapped to a file path only produces a toast; a resolved
                    // path is shown and then opened with a null third argument.
                    val path = SqlEditorUtils.getPathFromUri(this, mUri)
                    if (path != null) {
                        Toast.makeText(this, path, Toast.LENGTH_SHORT).show()
                        SqlEditorUtils.openSqlFile(this, path, null)
                    } else {
                        Toast.makeText(this, R.string.share_intent_no_path, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(this, R.string.share_intent_no_file, Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this, R.string.share_intent_no_file, Toast.LENGTH_SHORT).show()
            }
        }

    }

    /**
     * Pushes the outgoing piece and puts the new view at index 0. setPosition records the current
     * orientation so popPiece can hand it to onPositionChanged. currentPiece must be non-null when
     * this is called. A failed removeViewAt is only logged, and the new view is still added.
     */
    private fun showPiece(piece: Piece) {
        if (currentPiece != null) {
            currentPiece!!.setPosition(resources.configuration.orientation)
        }
        pieceStack.add(currentPiece!!)
        try {
            container.removeViewAt(0)
        }catch (e: Throwable){
            Log.d("Error, ", e.message)
        }
        currentPiece = piece
        container.addView(currentPiece?.view, 0)
    }

    /**
     * The stack must be non-empty: removeAt(lastIndex) on an empty list throws. onBackPressed
     * checks the size first.
     */
    private fun popPiece() {
        // While a TableViewPiece is in long-click mode, going back only leaves that mode and
        // refreshes the data, without popping.
        if (currentPiece is TableViewPiece) {
            if ((currentPiece as TableViewPiece).longClickActive) {
                (currentPiece as TableViewPiece).exitLongClickMode()
                (currentPiece as TableViewPiece).refreshData()
                return
            }
        }
        try {
            container.removeViewAt(0)
        }catch (e: Throwable){
            Log.d("Error, ", e.message)
        }
        // The outgoing piece is hidden and dropped, not pushed, so it can't be returned to.
        currentPiece?.onHide()
        currentPiece = pieceStack.removeAt(pieceStack.lastIndex)
        currentPiece?.onPositionChanged(resources.configuration.orientation)
        container.addView(currentPiece?.view, 0)
    }

    /**
     * Checks in this order: the picker's second pager page, then an open calendar overlay, then
     * the piece stack, and only then the default Back behaviour, which leaves the activity.
     */
    override fun onBackPressed() {
        if (currentPiece is PickerPiece) {
            if ((currentPiece as PickerPiece).getViewPager().currentItem == 1) {
                PickerPagerAdapter.getInstance()?.handleBack()
                return
            }
        }
        if(datetimepickerDialog != null){
            try {
                container.removeView(datetimepickerDialog!!)
                datetimepickerDialog = null
            }catch (e: Throwable){
                Log.d("Error, ", e.message)
            }
        } else if (pieceStack.size > 0) {
            popPiece()
        } else {
            super.onBackPressed()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // The current piece's onDestroy runs before the new configuration is applied by the base
        // class.
        currentPiece?.onDestroy()
        super.onConfigurationChanged(newConfig)
    }

    override fun onStart() {
        super.onStart()
        // Only runs when a database name is recorded (empty means none) and
        // AppPreferences.isRootAccessGiven; it pairs with closeSqlPath in onStop.
        if (currentDbName.length > 0 && AppPreferences.isRootAccessGiven) {
            SqlEditorUtils.releaseSqlPath(currentDbName)
        }
    }

    override fun onStop() {
        super.onStop()
        // Mirrors onStart using the same two conditions.
        if (currentDbName.length > 0 && AppPreferences.isRootAccessGiven) {
            SqlEditorUtils.closeSqlPath(currentDbName)
        }
    }

    /**
     * Nulling the helper after dispose turns any later billing call through billingHelper?. into a
     * no-op.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (billingHelper != null) {
            billingHelper!!.dispose()
        }
        billingHelper = null
    }

    /**
     * Hides the current piece and closes the shared Realm before the activity ends. The isClosed
     * check avoids a second close, and any failure is logged so super.finish still runs.
     */
    override fun finish() {
        currentPiece?.onHide()
        try {
            if (!currentAppRealm.isClosed) {
                currentAppRealm.close()
            }
        }catch(e: Throwable){
            Log.d("Error, ",e.message)
        }
        super.finish()
    }

    /**
     * On a finger-down outside the focused EditText's global visible rectangle, focus moves to
     * dummy_view in the content root and the soft keyboard is hidden. The event is still
     * dispatched normally afterwards.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            if (v is EditText) {
                val outRect = Rect()
                v.getGlobalVisibleRect(outRect)
                if (!outRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    val view = (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)
                    if(view != null) {
                        view.findViewById<LinearLayout>(R.id.dummy_view)?.requestFocus()
                    }
                    val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(v.windowToken, 0)
                }
            }
        }
        return super.dispatchTouchEvent(event)
    }

    /**
     * Only the write-storage request code is handled here. The follow-up read request uses code 0,
     * so its result falls through untouched.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == Settings.permissionRequestCode) {
            // An empty grantResults, as when the dialog is cancelled, counts as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                appPrefs.putValue(Settings.writePermissions, true)
                // Permissions granted - now ask for read if Android >= Jellybean
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 0)
                }
                // A PermissionsPiece being shown is removed and replaced by the default piece. Any
                // other current piece is left as it is.
                if (currentPiece != null && currentPiece is PermissionsPiece) {
                    container.removeViewAt(0)
                    currentPiece = null
                    showDefaultPiece()
                } else if (currentPiece == null) {
                    showDefaultPiece()
                }
            } else {
                // On denial, the container is rebuilt with PermissionsPiece at index 0 and
                // dummy_view after it, unless that piece is already showing.
                if (currentPiece == null || currentPiece !is PermissionsPiece) {
                    currentPiece = PermissionsPiece(this, container)
                    container.removeAllViews()
                    container.addView(currentPiece?.view, 0)
                    val inflater = LayoutInflater.from(this);
                    container.addView(inflater.inflate(R.layout.dummy_view, container, false))
                }
            }

        }
    }

    /**
     * Dispatches on the event's type through one if/else chain, so only the first matching branch
     * runs. Most branches push a new piece with showPiece or return with popPiece.
     */
    fun onEvent(event: Event) {


        /*************************
         * Picker Piece events
         *************************/

        if (event is BrowseApp) {
            // The data directory lookup only checks that the package exists and has one.
            // AppViewPiece receives event.info, not the path.
            var dataDir: String? = null
            try {
                val packageInfo = packageManager.getPackageInfo(event.info.packageName, 0)
                if (packageInfo != null) {
                    val ai = packageInfo.applicationInfo
                    if (ai != null) {
                        dataDir = ai.dataDir
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                Toast.makeText(this, R.string.app_not_exist, Toast.LENGTH_SHORT).show()
                return
            }

            if (dataDir != null) {
                val appPiece = AppViewPiece(this, container, event.info)
                showPiece(appPiece)
            } else {
                Toast.makeText(this, R.string.invalid_app, Toast.LENGTH_SHORT).show()
            }
        } else if (event is BrowseAppFolder) {
            // Pops first so the piece below, normally the picker, becomes current before the
            // folder is opened in it.
            popPiece()
            if (currentPiece is PickerPiece) {
                (currentPiece as PickerPiece).openDirectory(event.folder)
            }
        } else if (event is RefreshPicker) {
            if (currentPiece is PickerPiece) {
                (currentPiece as PickerPiece).refreshAdapter()
            }
        } else if (event is OpenSettings) {
            val settingsPiece = SettingsPiece(this, container)
            showPiece(settingsPiece)
        }

        /*************************
         * Table List Piece events
         *************************/

        else if (event is OpenTableList) {
            val tableListPiece = TableListPiece(this, container, event.tableList)
            showPiece(tableListPiece)
        } else if (event is OpenPasswordObjectList) {
            // Pops the current piece before pushing, so the new table list replaces it rather than
            // stacking above it. A null list becomes empty.
            popPiece()
            val tableListPiece = TableListPiece(this, container, event.objectList.orEmpty())
            showPiece(tableListPiece)
        }

        /*************************
         * Table View Piece events
         *************************/

        else if (event is OpenTableView) {
            val tableViewPiece = TableViewPiece(this, container, event.table)
            showPiece(tableViewPiece)
        } else if (event is OpenEditObject) {
            val editObjectPiece = EditObjectPiece(this, container, event.rowid, event.fieldList,
                    event.tableInfo, event.addRecord)
            showPiece(editObjectPiece)
        } else if (event is OpenFreeformInput) {
            val freeformInputPiece = FreeformInputPiece(this, container)
            showPiece(freeformInputPiece)
        } else if (event is OpenCustomTableView) {
            val freeformDisplayPiece = FreeformDisplayPiece(this, container,
                    event.table, event.query, event.rows)
            showPiece(freeformDisplayPiece)
        } else if (event is ClearFocus) {
            // Has the same effect as a tap outside an EditText in dispatchTouchEvent: the keyboard
            // is hidden and focus parks on dummy_view.
            if (currentFocus != null) {
                (getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
            }
            val view = (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)
            if(view != null) {
                view.findViewById<LinearLayout>(R.id.dummy_view)?.requestFocus()
            }

        } else if (event is LastDirectoryReached) {
            // Calls the base Back handling directly, skipping the overlay and piece-stack checks
            // in this class's onBackPressed.
            super.onBackPressed()
        }

        /*************************
         * Edit Object Piece events
         *************************/

        else if (event is GoBack) {
            popPiece()
        } else if (event is SaveFinished) {
            // After popping back to the table view, an edited record triggers resetGrid and a
            // newly added one triggers reloadGrid.
            popPiece()
            if (currentPiece is TableViewPiece) {
                if (!event.addRecord) {
                    (currentPiece as TableViewPiece).resetGrid()
                } else {
                    (currentPiece as TableViewPiece).reloadGrid()
                }
            }
        } else if (event is OpenAbout) {
            val aboutPiece = AboutPiece(this, container)
            showPiece(aboutPiece)
        }

        /*************************
         * Filter Piece events
         *************************/
        else if (event is OpenFilter) {
            // A FilterPiece cached on the TableViewPiece is pushed again, so its state carries
            // over between openings. The first request builds one and caches it.
            if (currentPiece is TableViewPiece) {
                val filterPiece = (currentPiece as TableViewPiece).filterPiece
                if (filterPiece != null) {
                    showPiece(filterPiece)
                    return
                }
            }
            val filterPiece = FilterPiece(this, container, event.tableList, event.search,
                    event.filterObjects)
            if (currentPiece is TableViewPiece) {
                (currentPiece as TableViewPiece).filterPiece = filterPiece
            }
            showPiece(filterPiece)
        } else if (event is SearchObjects) {
            // Search results open as a new TableViewPiece above the current one, not in place.
            val tableViewPiece = TableViewPiece(this, container, event.tableInfo,
                    event.newQuery, event.fieldsToHighlight, event.filterObjects)
            showPiece(tableViewPiece)
        } else if (event is FilterObjects) {
            // Pops the filter piece and loads the new query into the table view underneath it,
            // passing the highlight map.
            popPiece()
            if (currentPiece is TableViewPiece) {
                (currentPiece as TableViewPiece).loadQuery(event.newQuery, false, map = event.fieldsToHighlight)
            }
        } else if(event is OpenCalendarDialog){
            // The callbacks read datetimepickerDialog when they run, not now, so they remove
            // whichever view is assigned below.
            datetimepickerDialog = null
            // Starts as the device's current UTC offset. The spinner listener overwrites it and
            // onDateTimeSelected reads it at pick time, so the last spinner choice wins.
            var offset = OffsetDateTime.now().offset
            val callback = object : DateTimePicker.Callback {
                override fun onCancel() {
                    try {
                        container.removeView(datetimepickerDialog!!)
                        datetimepickerDialog = null
                    } catch (e: Throwable) {
                        Log.d("Error, ", e.message)
                    }
                }

                override fun onDateTimeSelected(localDateTime: LocalDateTime) {
                    try {
                        // OffsetDateTime.of attaches the offset without shifting the clock: a
                        // picked 10:00 with +02:00 becomes 10:00+02:00.
                        val resultInstant = OffsetDateTime.of(localDateTime, offset)
                        event.listener.onDateSelected(resultInstant)
                        container.removeView(datetimepickerDialog!!)
                        datetimepickerDialog = null
                    } catch (e: Throwable) {
                        Log.d("Error, ", e.message)
                    }
                }
            }

            val inflater = LayoutInflater.from(this)
            // Inflated without attaching. It is appended to container only at the end, after the
            // spinner is wired, so it comes after the piece view and dummy_view.
            datetimepickerDialog = inflater.inflate(R.layout.datetimepicker_dialog, container, false)
            datetimepickerDialog?.findViewById<DateTimePicker>(R.id.datetimepicker_dialog)?.init(callback, event.dateTime)



            // Both arrays are taken from the same map, so spinner label i pairs with
            // allOffsets[i].
            val utcOffsets = SqlEditorUtils.getUtcOffsets()
            val allOffsets = utcOffsets.keys.toTypedArray()
            val allOffsetDetails = utcOffsets.values.toTypedArray()
            val offsetSpinnerAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, allOffsetDetails);
            var defaultSelection = 0
            // Picks the last index whose offset equals the device's current one. If none matches,
            // the selection stays at 0.
            allOffsets.forEachIndexed {
                i, offset ->
                if(OffsetDateTime.now().offset == offset){
                    defaultSelection = i
                }
            }
            val offsetSelectionListener = object : AdapterView.OnItemSelectedListener  {
                override fun onItemSelected(of: AdapterView<*>?, p1: View?, selectedOffset: Int, id: Long) {
                    offset = allOffsets[selectedOffset]
                }
                override fun onNothingSelected(of: AdapterView<*>?) {

                }
            }
            val spinner = datetimepickerDialog?.findViewById<AppCompatSpinner>(R.id.datetimepicker_spinner)
            spinner?.adapter = offsetSpinnerAdapter
            spinner?.onItemSelectedListener = offsetSelectionListener
            spinner?.setSelection(defaultSelection)
            container.addView(datetimepickerDialog)
        }
    }


    /**
     * Settings.publicKey is Base64-decoded into a UTF-8 string for IabHelper. Setup completes
     * asynchronously and queries the inventory only on success.
     */
    fun initBilling() {
        billingHelper = IabHelper(this, String(Base64.decode(Settings.publicKey, Base64.DEFAULT), Charset.forName("UTF-8")))

        billingHelper?.startSetup { result ->
            if (!result.success) {
                Log.d(TAG, "Problem with in app billing setup")
            } else {
                queryInventory()
            }
        }
    }

    /**
     * A successful query sets the password flag from whether Settings.skuUpgraded is owned. A
     * failed query or an exception is only logged and leaves the flag unchanged.
     */
    fun queryInventory() {
        billingHelper?.queryInventoryAsync(IabHelper.QueryInventoryFinishedListener { result, inv ->

                try {
                    if (result.success) {
                        Log.d(TAG, "onQueryInventoryFinished: " + result.message)

                        if (inv.hasPurchase(Settings.skuUpgraded)) {
                            SqlEditorUtils.updatePasswordFlag(this@MainActivity)
                            Log.d(TAG, "onQueryInventoryFinished: true")
                        } else {
                            SqlEditorUtils.updatePasswordFlag(this@MainActivity, false)
                            Log.d(TAG, "onQueryInventoryFinished: false")
                        }
                    } else {
                        Log.d(TAG, "onQueryInventoryFinished: " + result.message)
                    }
                } catch (e: Exception) {
                    Log.d(TAG, "Query inventory async failed")
                }

        })
    }

    /**
     * Results with upgradeRequestCode go only to the billing helper and never reach the base
     * class.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Pass on the activity result to the billing helper

        if (requestCode == Settings.upgradeRequestCode) {
            billingHelper?.handleActivityResult(requestCode, resultCode, data)
            return
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Static state shared by every activity instance. The bottom of pieceStack is normally the
     * PickerPiece that showDefaultPiece creates.
     */
    companion object {
        lateinit var instance: MainActivity
        lateinit var currentAppRealm: Realm
        /**
         * An empty string means no database is recorded; onStart and onStop test its length.
         */
        var currentDbName: String = ""
        lateinit var currentSqlDb: SQLiteDatabase
        private var pieceStack = ArrayList<Piece>()
        private var currentPiece: Piece? = null
        private val TAG = "MainActivity"
    }
}
