/*
 * Each activity's ViewModelProvider creates one instance through Factory. Every fragment that asks
 * the same activity then gets this instance, and so shares its single AuthStateHolder.
 */
package com.dalnolor.library.singlesignon;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

/**
 * Keeps the sign-in state of SingleSignOnActivity and its fragments across configuration changes.
 */
public class SingleSignOnViewModel extends AndroidViewModel {
    private final AuthStateHolder authStateHolder = new AuthStateHolder();

    public SingleSignOnViewModel(@NonNull Application application) {
        super(application);
    }

    public AuthStateHolder getAuthStateHolder() {
        return authStateHolder;
    }

    public static class Factory implements ViewModelProvider.Factory {
        private final Application application;

        public Factory(Application application) {
            this.application = application;
        }

        @NonNull
        @Override
        @SuppressWarnings("unchecked")
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            // modelClass is ignored and a SingleSignOnViewModel is always built. The unchecked
            // cast only holds when that class is the one requested.
            return (T) new SingleSignOnViewModel(application);
        }
    }
}
