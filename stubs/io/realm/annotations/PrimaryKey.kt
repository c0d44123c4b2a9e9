// Stand-in for Realm's primary key annotation (io.realm.annotations.PrimaryKey).
package io.realm.annotations

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class PrimaryKey
