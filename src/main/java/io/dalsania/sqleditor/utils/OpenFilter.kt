/*
 * Event carrying a TableInfo list, a search flag and optional FilterObject entries, which default
 * to null.
 */
package io.dalsania.sqleditor.utils

import io.dalsania.sqleditor.filter.FilterPiece.FilterObject
import io.dalsania.sqleditor.pieces2.TableListAdapter.TableInfo

data class OpenFilter(val tableList: ArrayList<TableInfo>, val search: Boolean, val filterObjects: ArrayList<FilterObject?>? = null) : Event()
