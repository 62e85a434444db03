// Stand-in for the Firebase Realtime Database client, which is not served here: one in-memory tree
// for every URL, seeded from firebase-database.json in stubs/resources. Writes notify the value
// listeners whose node they touch, on the main thread as the real client does.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.io.InputStreamReader

class FirebaseDatabase private constructor() {

    private val root = mutableMapOf<String, Any?>()
    private val listeners = mutableListOf<Pair<List<String>, ValueEventListener>>()
    private val mainThread = Handler(Looper.getMainLooper())

    init {
        val seed = FirebaseDatabase::class.java.getResourceAsStream("/firebase-database.json")!!
        @Suppress("UNCHECKED_CAST")
        root.putAll(InputStreamReader(seed, Charsets.UTF_8).use { toValue(JsonParser().parse(it)) } as Map<String, Any?>)
    }

    val reference: DatabaseReference
        get() = DatabaseReference(this, emptyList())

    @Synchronized
    internal fun read(path: List<String>): Any? =
        path.fold(root as Any?) { node, key -> (node as? Map<*, *>)?.get(key) }

    @Synchronized
    internal fun write(path: List<String>, value: Any?) {
        var node = root
        for (key in path.dropLast(1)) {
            @Suppress("UNCHECKED_CAST")
            node = node.getOrPut(key) { mutableMapOf<String, Any?>() } as? MutableMap<String, Any?>
                ?: mutableMapOf<String, Any?>().also { node[key] = it }
        }
        if (value == null) node.remove(path.last()) else node[path.last()] = normalize(value)
        listeners.filter { (watched, _) -> watched.startsWith(path) || path.startsWith(watched) }
            .forEach { (watched, listener) -> deliver(watched, listener) }
    }

    @Synchronized
    internal fun listen(path: List<String>, listener: ValueEventListener, once: Boolean) {
        // Listeners added here are kept for good: the shown DatabaseReference has no
        // removeEventListener, unlike the real client.
        if (!once) listeners.add(path to listener)
        deliver(path, listener)
    }

    private fun deliver(path: List<String>, listener: ValueEventListener) {
        val snapshot = DataSnapshot(path.lastOrNull(), read(path))
        mainThread.post { listener.onDataChange(snapshot) }
    }

    private fun List<String>.startsWith(prefix: List<String>) = size >= prefix.size && subList(0, prefix.size) == prefix

    // Whole numbers are kept as Long and maps are copied, as the real client hands them back.
    private fun normalize(value: Any): Any = when (value) {
        is Int, is Short, is Byte -> (value as Number).toLong()
        is Map<*, *> -> value.entries.associateTo(mutableMapOf<String, Any?>()) { it.key.toString() to it.value?.let(::normalize) }
        else -> value
    }

    private fun toValue(json: JsonElement): Any? = when {
        json.isJsonObject -> json.asJsonObject.entrySet().associateTo(mutableMapOf<String, Any?>()) { it.key to toValue(it.value) }
        json.isJsonPrimitive && json.asJsonPrimitive.isBoolean -> json.asBoolean
        json.isJsonPrimitive && json.asJsonPrimitive.isNumber ->
            json.asBigDecimal.let { if (it.stripTrailingZeros().scale() <= 0) it.toLong() else it.toDouble() }
        json.isJsonPrimitive -> json.asString
        else -> null
    }

    companion object {
        private val database by lazy { FirebaseDatabase() }

        @JvmStatic
        fun getInstance(): FirebaseDatabase = database

        /**
         * The url is ignored and every URL gives the same tree, unlike the real client, which
         * keeps a separate instance for each database URL.
         */
        @JvmStatic
        fun getInstance(url: String): FirebaseDatabase = database
    }
}
