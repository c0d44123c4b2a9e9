/*
 * Builds the screen for editing or adding a table row: it inflates the layout, writes the table
 * name into the header and puts an EditObjectAdapter over the given fields into the RecyclerView.
 * The toolbar's back arrow sends GoBack to MainActivity.instance, Save calls adapter.save() and
 * Settings sends OpenSettings. The three Piece overrides pass their calls on to the adapter as
 * onResume, onPause and onDestroy.
 */
package io.dalsania.sqleditor.editobject

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.dalsania.sqleditor.R
import io.dalsania.sqleditor.R.id as ViewIds
import io.dalsania.sqleditor.activities.MainActivity
import io.dalsania.sqleditor.picker.Piece
import io.dalsania.sqleditor.pieces2.TableListAdapter
import io.dalsania.sqleditor.utils.GoBack
import io.dalsania.sqleditor.utils.OpenSettings
import org.jetbrains.anko.sdk27.coroutines.onClick

/**
 * Contains components of EditObject UI, such as the backbutton and title
 * Depending on whether in add mode or not, it passes in version of EditObjectAdapter
 */

@SuppressLint("ViewConstructor")
class EditObjectPiece(context: Context, container: ViewGroup, objectId: Long?, fields: ArrayList<EditObjectAdapter.EditPair>, tableInfo: TableListAdapter.TableInfo, private val addMode: Boolean) : Piece(context) {

    /**
     * Created once in init and shared by the RecyclerView, the Save menu action and the three
     * overrides below.
     */
    val adapter: EditObjectAdapter

    override fun onPositionChanged(p: Int) {
        adapter.onResume()
    }

    override fun setPosition(p: Int) {
        adapter.onPause()
    }

    override fun onHide() {
        adapter.onDestroy()
    }

    /**
     * inflateView runs first because every findViewById that follows reads from view.
     */
    init {
        inflateView(R.layout.piece_editobject, container)
        //set the top header
        view.findViewById<TextView>(ViewIds.editobject_objectname).text = context.getString(R.string.editobject_title, tableInfo.tableName)
        adapter = EditObjectAdapter(context, objectId, fields, tableInfo, addMode)
        val manager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(ViewIds.editobject_recyclerview).apply {
            // The qualifier is needed because inside apply a plain adapter means the
            // RecyclerView's own property, so adapter = adapter would assign that property to
            // itself.
            adapter = this@EditObjectPiece.adapter
            layoutManager = manager
        }
        view.findViewById<ImageView>(ViewIds.toolbar_back).onClick {
            MainActivity.instance.onEvent(GoBack("placeholder"))
        }
        view.findViewById<Toolbar>(ViewIds.toolbar_piece_editobject).inflateMenu(R.menu.toolbar_editobject_piece)
        // The listener returns true for every item, so clicks on ids not listed here are also
        // reported as handled.
        view.findViewById<Toolbar>(ViewIds.toolbar_piece_editobject).setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.menu_editobject_save -> adapter.save()
                R.id.menu_settings -> MainActivity.instance.onEvent(OpenSettings("ss"))
            }
            true
        }
        // Outside add mode the title keeps the text set by the layout.
        if (addMode) {
            view.findViewById<TextView>(ViewIds.toolbar_piece_editobject_title).text = context.getString(R.string.editobject_addobject)
        }
    }

}
