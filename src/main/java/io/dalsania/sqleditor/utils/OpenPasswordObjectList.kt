/*
 * Event holding an optional TableInfo list, which is null unless a list is passed.
 */
package io.dalsania.sqleditor.utils

import io.dalsania.sqleditor.pieces2.TableListAdapter.TableInfo

data class OpenPasswordObjectList protected constructor(var objectList: List<TableInfo>? = null) : Event()
