/*
 * Registers itself as an observer of the lifecycle during construction, so the destroy callback
 * needs no further setup; hasListener reports whether the listener is still held.
 */
package com.dalnolor.library.billing;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

/**
 * Holds a listener until the given lifecycle is destroyed, then releases it.
 */
abstract class LifecycleWrappedListener<T> implements LifecycleObserver {
    /**
     * Readable by subclasses in the package; becomes null after ON_DESTROY.
     */
    T listener;
    private Lifecycle lifecycle;

    LifecycleWrappedListener(Lifecycle lifecycle, T listener) {
        this.listener = listener;
        this.lifecycle = lifecycle;
        this.lifecycle.addObserver(this);
    }

    boolean hasListener() {
        return listener != null;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        // Clearing both references keeps neither the lifecycle nor the listener reachable through
        // this wrapper.
        lifecycle = null;
        listener = null;
    }
}
