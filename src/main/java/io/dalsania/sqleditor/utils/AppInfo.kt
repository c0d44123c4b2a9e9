/*
 * Holds an app's name, which can be changed, and its package name.
 */
package io.dalsania.sqleditor.utils

data class AppInfo(var appName: String?, val packageName: String?)
