/*
 * Streams the boolean stored at options/maintenance in Firebase to observers bound to a lifecycle.
 * observe first registers the observer with the base LiveData. It then attaches a value listener
 * that posts each new snapshot.
 */
package com.gartavio.service

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

class MaintenanceObserver(private val database: DatabaseReference) : BaseObserver<Boolean>() {
    override fun observe(lifecycleOwner: LifecycleOwner, observer: Observer<Boolean>) {
        super.observe(lifecycleOwner, observer)
        database.child("options").child("maintenance").addValueEventListener(object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {

            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // getJavaClass infers Class<Boolean> from the parameter type of update.
                update(dataSnapshot, getJavaClass())
            }
        })

    }
}
