package io.dalsania.sqleditor.picker

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * Subclasses must call inflateView before using view, or reading the lateinit property throws.
 */
open class Piece(val context: Context) {

    /**
     * Stays -1 until a position is assigned.
     */
    var position = -1
        private set
    lateinit var view: View

    fun inflateView(layoutId: Int, root: ViewGroup){
        // With attachToRoot false, root only supplies layout params, and the caller adds the view
        // itself.
        view = LayoutInflater.from(context).inflate(layoutId, root, false)
    }

    // region Custom methods that can be overridden --------------------------------------------------------------------------------------------------------------
    open fun onPositionChanged(position: Int) {}
    // Stores the orientation this piece was covered in
    open fun setPosition(position: Int) { this.position = position }
    open fun onShow() {}
    open fun onHide() {}
    open fun onDestroy() {}
    // endregion
}
