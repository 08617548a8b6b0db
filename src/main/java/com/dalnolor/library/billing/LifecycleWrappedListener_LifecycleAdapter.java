/*
 * Forwards only ON_DESTROY to the wrapped listener's onDestroy, skipping the any-event pass and
 * every other event.
 */
package com.dalnolor.library.billing;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class LifecycleWrappedListener_LifecycleAdapter implements GeneratedAdapter {

    final LifecycleWrappedListener listener;

    LifecycleWrappedListener_LifecycleAdapter(LifecycleWrappedListener listener) {
        this.listener = listener;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_DESTROY) {
            // With a logger, the call runs only if the logger approves it; without one it always
            // runs.
            if (!hasLogger || logger.approveCall("onDestroy", 1)) {
                listener.onDestroy();
            }
            return;
        }
    }

}
