// Stand-in for Google Play services' Task (com.google.android.gms.tasks, play-services-tasks),
// the result type of the ML Kit barcode scanner stand-in. Only the two listener members that
// core/scanner/BarcodeAnalyzer calls. The task is complete when made: listeners run at once, on
// the calling thread.
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class Task<T> internal constructor(private val result: T?, private val failure: Exception?) {
    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> {
        if (failure == null) listener.onSuccess(result as T)
        return this
    }

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        listener.onComplete(this)
        return this
    }
}
