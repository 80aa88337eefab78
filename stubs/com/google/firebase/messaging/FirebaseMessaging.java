/*
 * Stand-in for Firebase Cloud Messaging, which needs Google Play services and a network that are
 * not here. It issues this app instance one random registration token, made once per process, and
 * completes each token task with it on the main thread, later, as the service does.
 */
package com.google.firebase.messaging;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static final String TOKEN = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        Task<String> task = new Task<>();
        new Handler(Looper.getMainLooper()).post(() -> task.setResult(TOKEN));
        return task;
    }
}
