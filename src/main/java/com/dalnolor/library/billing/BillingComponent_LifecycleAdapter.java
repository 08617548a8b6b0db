/*
 * Forwards lifecycle events to a BillingComponent: ON_CREATE calls its onCreate and ON_DESTROY its
 * onDestroy, and every other event is ignored.
 */
package com.dalnolor.library.billing;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class BillingComponent_LifecycleAdapter implements GeneratedAdapter {

    final BillingComponent component;

    BillingComponent_LifecycleAdapter(BillingComponent component) {
        this.component = component;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (onAny) {
            // No method here observes every event, so the any-event pass does nothing.
            return;
        }
        if (event == Lifecycle.Event.ON_CREATE) {
            // With a logger, the call runs only if the logger approves it; without one it always
            // runs.
            if (!hasLogger || logger.approveCall("onCreate", 1)) {
                component.onCreate();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_DESTROY) {
            if (!hasLogger || logger.approveCall("onDestroy", 1)) {
                component.onDestroy();
            }
            return;
        }
    }

}
