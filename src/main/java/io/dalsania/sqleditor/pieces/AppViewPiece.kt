/*
 * Builds the screen for one installed app. It shows the app's icon, name and package name, then
 * lists one card per database file found in the app's data folder, sorted by file name. The search
 * runs only when root access has been granted, and its results arrive through a ShellListener
 * callback. That callback hides the progress bar, fills the list and sets the title count. Toolbar
 * actions and the manual browse button send events to MainActivity.instance, while cards hand
 * their file path to SqlEditorUtils.
 */
package io.dalsania.sqleditor.pieces

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import io.dalsania.sqleditor.R
import io.dalsania.sqleditor.R.id.piece_appview_appname
import io.dalsania.sqleditor.R.id.piece_appview_browse_manual
import io.dalsania.sqleditor.R.id.piece_appview_icon
import io.dalsania.sqleditor.R.id.piece_appview_packagename
import io.dalsania.sqleditor.R.id.piece_appview_progress
import io.dalsania.sqleditor.R.id.piece_appview_realmlist
import io.dalsania.sqleditor.R.id.piece_appview_realmlist_title
import io.dalsania.sqleditor.R.id.piece_appview_realmname
import io.dalsania.sqleditor.R.id.toolbar_back
import io.dalsania.sqleditor.R.id.toolbar_piece_appview
import io.dalsania.sqleditor.activities.MainActivity
import io.dalsania.sqleditor.activities.MyApplication
import io.dalsania.sqleditor.picker.Piece
import io.dalsania.sqleditor.utils.AppInfo
import io.dalsania.sqleditor.utils.AppPreferences
import io.dalsania.sqleditor.utils.BrowseAppFolder
import io.dalsania.sqleditor.utils.GoBack
import io.dalsania.sqleditor.utils.OpenSettings
import io.dalsania.sqleditor.utils.RootFileUtils
import io.dalsania.sqleditor.utils.SqlEditorUtils

import java.io.File

/**
 * appInfo must name an installed package, because the init block looks it up outside any try and
 * getApplicationIcon throws when the package is missing.
 */
class AppViewPiece(context: Context, container: ViewGroup, val appInfo: AppInfo): Piece(context) {

  init {
    inflateView(R.layout.piece_appview, container)
    view.findViewById<ImageView>(piece_appview_icon).setImageDrawable(context.packageManager.getApplicationIcon(appInfo.packageName))
    view.findViewById<TextView>(piece_appview_appname).text = appInfo.appName
    view.findViewById<TextView>(piece_appview_packagename).text = appInfo.packageName
    view.findViewById<Button>(piece_appview_browse_manual).setOnClickListener {
      // The package lookup can throw, for example when the package is no longer installed; that
      // case is reported once and ends the click.
      val dataDir = try {
        context.packageManager.getPackageInfo(appInfo.packageName, 0).applicationInfo.dataDir
      } catch (err: Exception) {
        Toast.makeText(context, R.string.app_view_failed_browse, Toast.LENGTH_SHORT).show()
        return@setOnClickListener
      }

      // A null data directory gets the same toast as a failed lookup, so the user sees one message
      // for both cases.
      if (dataDir != null) {
        MainActivity.instance.onEvent(BrowseAppFolder(dataDir))
      } else {
        Toast.makeText(context, R.string.app_view_failed_browse, Toast.LENGTH_SHORT).show()
      }

    }
    view.findViewById<ImageView>(toolbar_back).setOnClickListener {
      MainActivity.instance.onEvent(GoBack("placeholder"))
    }
    view.findViewById<Toolbar>(toolbar_piece_appview).apply {
      inflateMenu(R.menu.toolbar_generic_piece)
      setOnMenuItemClickListener {
        when (it.itemId) {
          R.id.menu_settings -> {
            MainActivity.instance.onEvent(OpenSettings("ss"))
          }
        }
        // Returning true marks every menu item as handled, including ids not matched above.
        true
      }
    }
    val dataDir = context.packageManager.getPackageInfo(appInfo.packageName, 0).applicationInfo.dataDir
    val appDir = File(dataDir)
    // The export target is a per-package folder under the app's files path, so package a.b gives
    // "<files path>/a.b". findDatabases receives it together with the search root.
    val exportDirectory = "${MyApplication.getFilesPath()}${File.separatorChar}${appInfo.packageName}"

    // The title reads "searching" until the shell callback or the no-root branch replaces it with
    // a count.
    view.findViewById<TextView>(piece_appview_realmlist_title).text = context.getString(R.string.app_view_title_searching)
    // Searching the app's private data folder is only possible with root access
    if (AppPreferences.isRootAccessGiven) {
      RootFileUtils.findDatabases(appDir.absolutePath, exportDirectory,
        object : RootFileUtils.ShellListener() {
          val dbFiles = arrayListOf<Pair<String, String>>()
          override fun onSetResult(result: HashSet<String>) {
            view.findViewById<ProgressBar>(piece_appview_progress).visibility = View.GONE
            if (result.isNotEmpty()) {
              // Clearing the list first means only cards for the found files remain in it.
              view.findViewById<LinearLayout>(piece_appview_realmlist).removeAllViews()
              for (string in result) {
                // For a path ending in "/databases/notes.db" the pair becomes ("notes.db", full
                // path). The name labels the card and the path is what a click opens.
                val fileName = string.substringAfterLast(File.separator)
                dbFiles.add(fileName to string)
              }
              if (dbFiles.size > 1) {
                // Lowercasing makes the sort case-insensitive, so "alpha.db" comes before
                // "Notes.db".
                dbFiles.sortBy { it.first.toLowerCase() }
              }
              for (file in dbFiles) {
                addRealmCard(file)
              }

              // The manual browse button is hidden once files are found and shown when the search
              // finds none.
              view.findViewById<Button>(piece_appview_browse_manual).visibility = View.GONE
            } else {
              view.findViewById<Button>(piece_appview_browse_manual).visibility = View.VISIBLE
            }
            // The count comes from dbFiles.size, which stays 0 for an empty result.
            view.findViewById<TextView>(piece_appview_realmlist_title).text = context.getString(R.string.app_view_title, dbFiles.size)
          }
        })
    } else {
      // Without root no search runs: nothing is found and the manual browse button stays
      view.findViewById<ProgressBar>(piece_appview_progress).visibility = View.GONE
      view.findViewById<TextView>(piece_appview_realmlist_title).text = context.getString(R.string.app_view_title, 0)
    }
  }

  fun addRealmCard(sqlPathPair: Pair<String, String>) {
    // The card is inflated against the list so it gets that parent's layout params, but it is not
    // attached there. The explicit addView below attaches it.
    val card = LayoutInflater.from(context).inflate(R.layout.piece_appview_card, view.findViewById<LinearLayout>(piece_appview_realmlist), false).apply {
      // The tag keeps the card's full file path, while the visible text shows only the file name.
      tag = sqlPathPair.second
      findViewById<TextView>(piece_appview_realmname).text = sqlPathPair.first
    }
    view.findViewById<LinearLayout>(piece_appview_realmlist).addView(card)

    card.setOnClickListener {
      // The !! throws if packageName is null. Both click handlers pass the full path, not the
      // display name.
      SqlEditorUtils.openSqlFile(context, sqlPathPair.second, appInfo.packageName!!)
    }
    card.setOnLongClickListener {
      SqlEditorUtils.showFavoriteDialog(context, sqlPathPair.second, appInfo.packageName!!)
      // Returning true consumes the long press, so lifting the finger doesn't open the file too.
      true
    }
  }
}
