// Stand-in for Firebase Realtime Database (not served here, its server not to be had):
// the data at one path when it was read.
package com.google.firebase.database

class DataSnapshot internal constructor(val key: String?, private val value: Any?) {

    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>)?.map { DataSnapshot(it.key.toString(), it.value) } ?: emptyList()

    /**
     * The indicator is ignored and the stored value is cast unchecked, unlike Firebase, which
     * converts the data to the indicated type.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(type: GenericTypeIndicator<T>): T? = value as T?
}
