// Stand-in for the Firebase Realtime Database client (see FirebaseDatabase): a node's value when read.
package com.google.firebase.database

class DataSnapshot internal constructor(val key: String?, val value: Any?) {

    fun exists() = value != null

    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>)?.map { DataSnapshot(it.key.toString(), it.value) } ?: emptyList()

    fun <T> getValue(valueType: Class<T>): T? {
        @Suppress("UNCHECKED_CAST")
        return value?.let { (valueType as Class<Any>).kotlin.javaObjectType.cast(it) as T }
    }
}
