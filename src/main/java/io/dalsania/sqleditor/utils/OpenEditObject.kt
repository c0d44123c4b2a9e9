/*
 * Event carrying a nullable rowid, a list of EditPair fields and a TableInfo; addRecord defaults
 * to false.
 */
package io.dalsania.sqleditor.utils

import io.dalsania.sqleditor.editobject.EditObjectAdapter.EditPair
import io.dalsania.sqleditor.pieces2.TableListAdapter.TableInfo

data class OpenEditObject(val rowid: Long?, val fieldList: ArrayList<EditPair>, val tableInfo: TableInfo, val addRecord: Boolean = false) : Event()
