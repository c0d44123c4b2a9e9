/*
 * Event carrying the AppInfo of one app; equality compares that AppInfo.
 */
package io.dalsania.sqleditor.utils

data class BrowseApp(val info: AppInfo) : Event()
