package com.dalnolor.library.singlesignon;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

/**
 * The signed-in user and the sign-on parameters, shared by SingleSignOnActivity and its fragments.
 */
public class AuthStateHolder {
    final MutableLiveData<FirebaseUser> currentUser = new MutableLiveData<>();
    final MutableLiveData<Params> params = new MutableLiveData<>();

    /**
     * Starts from the user already signed in to the given auth, or to the default one when null.
     */
    public void initialize(FirebaseAuth auth) {
        currentUser.setValue((auth == null ? FirebaseAuth.getInstance() : auth).getCurrentUser());
    }

    public LiveData<FirebaseUser> getUserState() {
        return currentUser;
    }

    public LiveData<Params> getParams() {
        return params;
    }

    public void setParams(Params params) {
        this.params.setValue(params);
    }

    public void setDalnolorUser(FirebaseUser user) {
        currentUser.setValue(user);
    }
}
