/*
 * Stand-in for the device's push-token service (Google Play services' instance ID, which issues the
 * Firebase Messaging token and is not present here). A plain local replacement: it plugs into the
 * real Firebase Messaging through its FirebaseInstanceIdInternal seam, makes one random token per
 * install, keeps it in the app's preferences and sends nothing anywhere. Listed in the manifest's
 * ComponentDiscoveryService entry.
 */
package com.solvelio.stubpush;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.Dependency;
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class LocalInstanceIdRegistrar implements ComponentRegistrar {

    @Override
    public List<Component<?>> getComponents() {
        return Collections.<Component<?>>singletonList(Component.builder(FirebaseInstanceIdInternal.class)
                .add(Dependency.required(FirebaseApp.class))
                .factory(container -> new LocalInstanceId(container.get(FirebaseApp.class).getApplicationContext()))
                .build());
    }

    static class LocalInstanceId implements FirebaseInstanceIdInternal {
        private static final String PREFS = "stubpush_instance_id";
        private final SharedPreferences prefs;
        private final List<NewTokenListener> listeners = new ArrayList<>();

        LocalInstanceId(Context context) {
            prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        }

        @Override
        public synchronized String getId() {
            String id = prefs.getString("id", null);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
                prefs.edit().putString("id", id).apply();
            }
            return id;
        }

        @Override
        public String getToken() {
            String token;
            List<NewTokenListener> toNotify;
            synchronized (this) {
                token = prefs.getString("token", null);
                if (token != null) {
                    return token;
                }
                token = getId() + ":" + UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("token", token).apply();
                toNotify = new ArrayList<>(listeners);
            }
            for (NewTokenListener listener : toNotify) {
                listener.onNewToken(token);
            }
            return token;
        }

        @Override
        public Task<String> getTokenTask() {
            // The token is built synchronously and returned in an already completed task. Google
            // Play services' instance ID fetches its token asynchronously.
            return Tasks.forResult(getToken());
        }

        @Override
        public synchronized void deleteToken(String senderId, String scope) {
            // Both senderId and scope are ignored: the one stored token is removed, and no
            // listener is told.
            prefs.edit().remove("token").apply();
        }

        @Override
        public synchronized void addNewTokenListener(NewTokenListener listener) {
            listeners.add(listener);
        }
    }
}
