package com.dalnolor.library.singlesignon;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

/**
 * A screen of SingleSignOnActivity; it shares the activity's sign-in state.
 */
public class SingleSignOnBaseFragment extends Fragment {
    public AuthStateHolder getRepository() {
        return new ViewModelProvider(requireActivity(), new SingleSignOnViewModel.Factory(requireActivity().getApplication()))
                .get(SingleSignOnViewModel.class).getAuthStateHolder();
    }
}
