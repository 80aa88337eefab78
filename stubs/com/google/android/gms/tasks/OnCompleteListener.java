/*
 * Stand-in for Google Play services' OnCompleteListener (not to be had here): only what the app
 * calls. See stubs/com/google/firebase/messaging/FirebaseMessaging.java.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
