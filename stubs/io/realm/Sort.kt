// Stand-in for Realm's sort order (io.realm.Sort).
package io.realm

enum class Sort { ASCENDING, DESCENDING }
