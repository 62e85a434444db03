/*
 * Wraps one MutableLiveData and fills it from Firebase snapshots. Subclasses call the protected
 * update helpers when data arrives. postValue hands each value to the main thread, so those
 * helpers can be called from any thread.
 */
package com.gartavio.service

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.google.firebase.database.DataSnapshot

abstract class BaseObserver<T : Any> {

    private val liveData = MutableLiveData<T>()

    open fun observe(lifecycleOwner: LifecycleOwner, observer: Observer<T>) {
        liveData.observe(lifecycleOwner, observer)
    }

    protected fun update(dataSnapshot: DataSnapshot, javaClass: Class<T>) {
        // getValue returns null when the node has no data, and that null is posted to observers.
        liveData.postValue(dataSnapshot.getValue(javaClass))
    }

    open fun update(value: T) {
        liveData.postValue(value)
    }

    protected fun <K> updateArray(dataSnapshot: DataSnapshot, javaClass: Class<K>) {
        val list = mutableListOf<K>()
        // Children whose value converts to null are skipped, so the list can be shorter than the
        // number of children.
        dataSnapshot.children.forEach { child ->
            child.getValue(javaClass)?.let {
                list.add(it)
            }
        }
        liveData.postValue(list as T)
    }

    protected fun <K : Any> updateParseList(list: T) {
        liveData.postValue(list)
    }

    protected inline fun <reified T> getJavaClass(): Class<T> {
        return T::class.java

    }
}
