/*
 * Event carrying a new query and Int-keyed field names to highlight.
 */
package io.dalsania.sqleditor.utils

data class FilterObjects(val newQuery: String, val fieldsToHighlight: HashMap<Int, String>) : Event()
