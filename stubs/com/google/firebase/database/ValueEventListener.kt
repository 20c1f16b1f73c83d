// Stand-in for Firebase Realtime Database (not served here, its server not to be had):
// told of the data at a path, at once and after each change.
package com.google.firebase.database

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}
