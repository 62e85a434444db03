// Stand-in for Firebase Storage, which is not served here: the stored files are those under
// stubs/resources/storage, read from the class path.
package com.google.firebase.storage

class FirebaseStorage private constructor() {

    val reference: StorageReference
        get() = StorageReference("")

    companion object {
        private val storage by lazy { FirebaseStorage() }

        @JvmStatic
        fun getInstance(): FirebaseStorage = storage
    }
}
