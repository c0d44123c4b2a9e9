/*
 * Event carrying a list of TableInfo entries for OpenTableList.
 */
package io.dalsania.sqleditor.utils

import io.dalsania.sqleditor.pieces2.TableListAdapter.TableInfo

data class OpenTableList(val tableList: List<TableInfo>) : Event()
