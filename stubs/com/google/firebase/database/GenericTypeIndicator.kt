// Stand-in for Firebase Realtime Database (not served here, its server not to be had):
// names the type a snapshot's value is read as.
package com.google.firebase.database

abstract class GenericTypeIndicator<T>
