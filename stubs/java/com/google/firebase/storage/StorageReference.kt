// Stand-in for Firebase Storage (see FirebaseStorage): a path to a stored file.
package com.google.firebase.storage

import java.io.FileNotFoundException
import java.io.InputStream
import java.net.URL

class StorageReference internal constructor(val path: String) {

    fun child(pathString: String) = StorageReference(listOf(path, pathString.trim('/')).filter { it.isNotEmpty() }.joinToString("/"))

    /** Changes when the stored file does, so that a cache keyed on it is refreshed. */
    val metadata: String
        get() = "$path@${url()?.openConnection()?.lastModified}"

    internal fun openStream(): InputStream = url()?.openStream() ?: throw FileNotFoundException("storage/$path")

    private fun url(): URL? = StorageReference::class.java.getResource("/storage/$path")
}
