/*
 * Base fragment that keeps its host activity as a MainActivity; attaching to any other activity
 * throws ClassCastException.
 */
package com.dalnolor.kpsbcontrolpanel;

import android.app.Activity;
import androidx.fragment.app.Fragment;

public abstract class DashboardFragment extends Fragment {

	protected MainActivity dashboardActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		dashboardActivity = (MainActivity) activity;
	}
	
	
}
