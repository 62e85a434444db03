/*
 * Streams the string stored at options/version in Firebase to observers bound to a lifecycle. It
 * uses the same register-then-listen steps as MaintenanceObserver, with a String class passed
 * directly.
 */
package com.gartavio.service

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

class VersionObserver(private val database:DatabaseReference) : BaseObserver<String>() {
    override fun observe(lifecycleOwner: LifecycleOwner, observer: Observer<String>) {
        super.observe(lifecycleOwner, observer)
        // addValueEventListener fires once with the current value and again on every change, so
        // observers get the version right away and after each later edit.
        database.child("options").child("version").addValueEventListener(object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {

            }
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                update(dataSnapshot, String::class.java)
            }
        })

    }
}
