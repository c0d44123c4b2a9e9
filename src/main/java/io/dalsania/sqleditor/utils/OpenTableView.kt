/*
 * Event named OpenTableView whose only data is one TableInfo.
 */
package io.dalsania.sqleditor.utils

import io.dalsania.sqleditor.pieces2.TableListAdapter.TableInfo

data class OpenTableView(val table: TableInfo) : Event()
