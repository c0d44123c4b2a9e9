// Stand-in for Realm's schema module annotation (io.realm.annotations.RealmModule).
package io.realm.annotations

/**
 * Takes no arguments, unlike Realm's, which accepts classes, library and allClasses.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class RealmModule
