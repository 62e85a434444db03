// Stand-in for the Firebase Realtime Database client (see FirebaseDatabase): a path into the tree.
package com.google.firebase.database

class DatabaseReference internal constructor(private val database: FirebaseDatabase, private val path: List<String>) {

    fun child(pathString: String) = DatabaseReference(database, path + pathString.split('/').filter { it.isNotEmpty() })

    /** Null removes the node. */
    fun setValue(value: Any?) = database.write(path, value)

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.listen(path, listener, once = false)
        return listener
    }

    fun addListenerForSingleValueEvent(listener: ValueEventListener) = database.listen(path, listener, once = true)
}
