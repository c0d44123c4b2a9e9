// Stand-in for Realm's base class of stored objects (io.realm.RealmObject).
package io.realm

/**
 * Has no members, unlike Realm's, which offers isValid and deleteFromRealm.
 */
abstract class RealmObject
