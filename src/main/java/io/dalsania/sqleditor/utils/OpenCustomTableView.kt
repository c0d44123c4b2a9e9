/*
 * Event carrying a TableInfo, a query string and a Long row count.
 */
package io.dalsania.sqleditor.utils

import io.dalsania.sqleditor.pieces2.TableListAdapter.TableInfo

data class OpenCustomTableView(val table: TableInfo, val query: String, val rows: Long) : Event()
