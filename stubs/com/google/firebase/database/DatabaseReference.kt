// Stand-in for Firebase Realtime Database (not served here, its server not to be had):
// a path into the in-memory database.
package com.google.firebase.database

class DatabaseReference internal constructor(
    private val database: FirebaseDatabase,
    private val path: List<String>
) {
    /**
     * The string becomes one unchecked segment; Firebase splits it on slashes and rejects invalid
     * keys.
     */
    fun child(pathString: String): DatabaseReference = DatabaseReference(database, path + pathString)

    fun setValue(value: Any?) = database.write(path, value)

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.listen(path, listener)
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) = database.unlisten(listener)
}
