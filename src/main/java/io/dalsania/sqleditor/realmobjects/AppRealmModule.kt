/*
 * Empty class annotated as a Realm module, for use in Realm configurations.
 */
package io.dalsania.sqleditor.realmobjects

import io.realm.annotations.RealmModule

@RealmModule
class AppRealmModule
