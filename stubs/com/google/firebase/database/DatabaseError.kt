// Stand-in for Firebase Realtime Database (not served here, its server not to be had):
// a read that the server refused; the in-memory database refuses none.
package com.google.firebase.database

/**
 * Empty, unlike Firebase's DatabaseError, which carries a code and a message.
 */
class DatabaseError
