package com.dalnolor.kpsbcontrolpanel;

import android.app.Activity;
import android.support.v4.app.Fragment;

public abstract class DashboardFragment extends Fragment {

	protected MainActivity dashboardActivity;

	@Override
	public void onAttach(Activity activity) {
		dashboardActivity = (MainActivity) activity;
	}
	
	
}
