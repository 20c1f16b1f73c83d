// Stand-in for Firebase Realtime Database (not served here, its server not to be had):
// one in-memory database per process stands for the server, shared by every getInstance().
package com.google.firebase.database

class FirebaseDatabase private constructor() {

    private var data: Any? = null
    private val listeners = mutableListOf<Pair<List<String>, ValueEventListener>>()

    val reference: DatabaseReference
        get() = DatabaseReference(this, emptyList())

    // The in-memory database lives as long as the process: there is no disk cache to turn on.
    fun setPersistenceEnabled(enabled: Boolean) {}

    /**
     * Notifies every listener whose path overlaps the written one, even when its data is
     * unchanged; Firebase raises a value event only when a listener's data actually changes.
     */
    internal fun write(path: List<String>, value: Any?) {
        val changed = synchronized(this) {
            data = put(data, path, tree(value))
            listeners.filter { (p, _) -> p.startsWith(path) || path.startsWith(p) }
        }
        changed.forEach { (p, listener) -> listener.onDataChange(snapshot(p)) }
    }

    internal fun listen(path: List<String>, listener: ValueEventListener) {
        synchronized(this) { listeners.add(path to listener) }
        listener.onDataChange(snapshot(path))
    }

    internal fun unlisten(listener: ValueEventListener) = synchronized(this) { listeners.removeAll { it.second === listener } }

    private fun snapshot(path: List<String>): DataSnapshot = synchronized(this) {
        DataSnapshot(path.lastOrNull(), path.fold(data) { node, key -> (node as? Map<*, *>)?.get(key) })
    }

    // A map becomes a node with a child per key; an empty node holds nothing. Keys may not hold . # $ [ ] or /.
    private fun tree(value: Any?): Any? =
        if (value is Map<*, *>) {
            value.keys.forEach { require(it.toString().none { c -> c in ".#$[]/" }) { "Invalid key: $it" } }
            value.entries.mapNotNull { (k, v) -> tree(v)?.let { k.toString() to it } }.toMap().ifEmpty { null }
        } else value

    private fun put(node: Any?, path: List<String>, value: Any?): Any? {
        if (path.isEmpty()) return value
        val map = (node as? Map<*, *>)?.entries?.associate { it.key.toString() to it.value }?.toMutableMap()
            ?: mutableMapOf()
        val child = put(map[path[0]], path.drop(1), value)
        if (child == null) map.remove(path[0]) else map[path[0]] = child
        return map.ifEmpty { null }
    }

    private fun List<String>.startsWith(prefix: List<String>) = size >= prefix.size && subList(0, prefix.size) == prefix

    companion object {
        private val instance = FirebaseDatabase()

        /**
         * No FirebaseApp is needed, unlike Firebase, whose getInstance throws when no default app
         * has been initialized.
         */
        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance
    }
}
