/*
 * An Event that bundles table info, a new query string, an Int-to-String highlight map and filter
 * objects.
 */
package io.dalsania.sqleditor.utils

import io.dalsania.sqleditor.filter.FilterPiece
import io.dalsania.sqleditor.pieces2.TableListAdapter

data class SearchObjects(
    val tableInfo: TableListAdapter.TableInfo,
    val newQuery: String,
    val fieldsToHighlight: HashMap<Int, String>,
    val filterObjects: ArrayList<FilterPiece.FilterObject?>
) : Event()
