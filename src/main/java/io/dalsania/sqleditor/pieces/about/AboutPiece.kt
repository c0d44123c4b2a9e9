/*
 * Builds the about screen: inflates the attribution layout, then makes the toolbar back icon send
 * a GoBack event to MainActivity.
 */
package io.dalsania.sqleditor.pieces.about

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import io.dalsania.sqleditor.R
import io.dalsania.sqleditor.activities.MainActivity
import io.dalsania.sqleditor.picker.Piece
import io.dalsania.sqleditor.utils.GoBack
import org.jetbrains.anko.sdk27.coroutines.onClick

class AboutPiece(context: Context, private val container: ViewGroup): Piece(context) { init {
    // Must run first, because view stays unassigned until inflateView sets it.
    inflateView(R.layout.piece_attribution, container)

    view.findViewById<ImageView>(R.id.toolbar_back).onClick {
        MainActivity.instance.onEvent(GoBack("placeholder"))
    }
}}
