// Stand-in for Google Play services' Task, as the Play services and ML Kit stand-ins hand it back: the work is
// already done when the Task exists, so each listener is called at once with its outcome.
package com.google.android.gms.tasks

class Task<T>(private val outcome: Result<T>) {
    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> {
        outcome.onSuccess(listener)
        return this
    }

    fun addOnFailureListener(listener: (Exception) -> Unit): Task<T> {
        outcome.exceptionOrNull()?.let { listener(it as? Exception ?: RuntimeException(it)) }
        return this
    }

    fun addOnCompleteListener(listener: (Task<T>) -> Unit): Task<T> {
        listener(this)
        return this
    }
}
