package io.dalsania.sqleditor.activities

import android.app.Application
import io.dalsania.sqleditor.R
import io.dalsania.sqleditor.realmobjects.AppRealmModule
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmMigration
import java.io.File

class MyApplication: Application(){

    companion object {
        private var filesPath: String? = null
        fun getFilesPath(): String? {
            return filesPath
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Initialise Realm
        Realm.init(this)

        // path to app's files in /sdcard/android/data
        val path = getExternalFilesDir(null)?.absolutePath
        val packageName = packageName
        // Stays null if shared storage is unavailable or no path component equals the package name.
        filesPath = path?.let { findDataRoot(it, packageName) }

        // Must run after Realm.init, which has to come before any RealmConfiguration is built.
        initRealm()
    }

    // walks up the path until the component equal to the package name is found, returns its parent
    fun findDataRoot(path: String, packageName: String): String?{
        // When no separator is left, the default is returned, so the recursion ends with null.
        // Example: "/storage/emulated/0/Android/data/pkg/files" with package "pkg" returns
        // "/storage/emulated/0/Android/data".
        val lastPathComponent = path.substringAfterLast(File.separatorChar, "**7.") // **7. used to ensure equality fails
        if (lastPathComponent == "**7.") return null
        if (lastPathComponent == packageName){
            return path.substringBeforeLast(File.separatorChar)
        } else {
            return findDataRoot(path.substringBeforeLast(File.separatorChar), packageName)
        }
    }

    fun initRealm() {
        // The migration ignores the old and new version numbers.
        val migration = RealmMigration { realm, _, _ -> realm.deleteAll() }

        // Realm needs an encryption key of exactly 64 bytes, so this string must encode to 64
        // bytes.
        val encryptionKey = getString(R.string.realmopenfail_password_encrypt)
        val realmConfiguration = RealmConfiguration.Builder()
                .name("app.realm")
                .schemaVersion(0)
                .modules(AppRealmModule())
                .deleteRealmIfMigrationNeeded()
                .encryptionKey(encryptionKey.toByteArray())
                .build()

        Realm.setDefaultConfiguration(realmConfiguration)
    }
}
