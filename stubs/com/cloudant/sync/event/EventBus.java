// Small replacement for cloudant-sync (not served by Maven Central): delivers each posted
// notification to the @Subscribe methods of the registered listeners that take its type.
package com.cloudant.sync.event;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventBus {
    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    public void register(Object listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void post(Object notification) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterTypes().length == 1
                        && method.getParameterTypes()[0].isInstance(notification)) {
                    try {
                        method.invoke(listener, notification);
                    } catch (ReflectiveOperationException e) {
                        Log.e("EventBus", "Listener " + method + " failed", e);
                    }
                }
            }
        }
    }
}
