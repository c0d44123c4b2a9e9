/*
 * A Piece that inflates the picker layout into container, binds a ViewPager and its tabs to a
 * PickerPagerAdapter, and sets up a toolbar with refresh and settings actions. Piece lifecycle
 * callbacks are forwarded to the adapter, which loads or clears its lists. pagerAdapter can be
 * replaced at runtime, so every callback reads the current value.
 */
package io.dalsania.sqleditor.picker2

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import io.dalsania.sqleditor.R
import io.dalsania.sqleditor.activities.MainActivity
import io.dalsania.sqleditor.picker.Piece
import io.dalsania.sqleditor.utils.OpenSettings

@SuppressLint("ViewConstructor")
class PickerPiece(context: Context, private val container: ViewGroup) : Piece(context){

    private val pager : ViewPager
    var pagerAdapter : PickerPagerAdapter
        private set

    init {
        inflateView(R.layout.piece_picker,container)
        pager = view.findViewById(R.id.piece_applist_viewpager)
        // Keeps up to three pages on each side of the current one alive instead of rebuilding them
        // on swipe.
        pager.offscreenPageLimit = 3
        pagerAdapter = PickerPagerAdapter(context)
        pager.adapter = pagerAdapter
        val tabs = view.findViewById<TabLayout>(R.id.piece_applist_sliding_tabs)
        tabs.setupWithViewPager(pager)
        view.findViewById<Toolbar>(R.id.toolbar_piece_picker).apply {
            inflateMenu(R.menu.toolbar_picker_piece)
            setOnMenuItemClickListener {
                when(it.itemId){
                    R.id.menu_picker_piece_refresh->{
                        // Only the visible page is reloaded.
                        pagerAdapter.reloadPage(pager.currentItem)
                    }
                    R.id.menu_settings->{
                        MainActivity.instance.onEvent(OpenSettings(""))
                    }
                }
                // Every menu item counts as handled, including ids not matched above.
                return@setOnMenuItemClickListener true
            }
        }
    }

    fun getViewPager() = pager

    fun openDirectory(dir:String){
        // Selects page index 1 before passing dir to the adapter.
        pager.currentItem = 1
        pagerAdapter.navigateTo(dir)
    }

    fun refreshAdapter(){
        // Old pages and their state go with the old adapter; reassigning the field makes later
        // menu and lifecycle calls reach the new one.
        pagerAdapter = PickerPagerAdapter(context)
        pager.adapter = pagerAdapter
    }

    override fun onShow() {
        pagerAdapter.initLists()
    }

    override fun onPositionChanged(position: Int) {
        pagerAdapter.onShow()
    }

    override fun setPosition(position: Int) {
        pagerAdapter.onHide()
    }

    override fun onHide() {
        pagerAdapter.clearLists()
    }


}
