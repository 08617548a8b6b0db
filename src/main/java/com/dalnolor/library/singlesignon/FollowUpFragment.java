package com.dalnolor.library.singlesignon;

/**
 * The step shown after a sign-in when Params.followUpKey is set; no caller sets that key.
 */
public class FollowUpFragment extends SingleSignOnBaseFragment {
}
