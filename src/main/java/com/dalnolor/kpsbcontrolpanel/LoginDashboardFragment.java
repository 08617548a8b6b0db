/*
 * Builds the logged-in dashboard and routes row taps to the hosting MainActivity. It shows a list
 * of navigation rows in a sectioned adapter, under a header that shows the stored account email
 * and cannot be selected. onCreateView creates every row model and both adapters,
 * onActivityCreated fills in the email once the view exists, and onResume rewrites the
 * license-days row title and asks the adapter to redraw. A tap is resolved through the ViewWrapper
 * tag on the row view and compared against the model fields kept here. When the stored license
 * days are below one, the tap only shows a toast unless the row is exempt.
 */
package com.dalnolor.kpsbcontrolpanel;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class LoginDashboardFragment extends Fragment implements AdapterView.OnItemClickListener {

	
	private List<NavigatorModel> navigationModels;
	private SimpleSectionedListAdapter simpleSectionedListAdapter;
	private ListView mListView;
	private NavigatorModelAdapter navigatorModelAdapter;
	
	/**
	 * Row models are kept as fields so onItemClick can tell which row was tapped by comparing the
	 * tapped model against them.
	 */
	private NavigatorModel blockedCategories;
	private NavigatorModel blackList;
	private NavigatorModel whiteList;
	private NavigatorModel blockedKeywords;
	private NavigatorModel devices;
	private NavigatorModel disconnectDevice;
	private NavigatorModel password;
	private NavigatorModel backToBrowser;
	private NavigatorModel purchaseLicense;
	private NavigatorModel contactUs;
	private NavigatorModel favourite;
	private TextView mUsernameTextView;
	
	/**
	 * Row showing the remaining license days; its title is rebuilt on every onResume.
	 */
	private NavigatorModel licenseDays;
	/**
	 * A public no-argument constructor lets the framework re-create the fragment after a
	 * configuration change or process restart; newInstance only calls it.
	 */
	public LoginDashboardFragment() {
		
	}
	
	public static LoginDashboardFragment newInstance(){
		return new LoginDashboardFragment();
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_dashboard, container, false);
        // The header is inflated as part of login_dashboard, then detached from its parent so it
        // can be re-added to the ListView as a header, since a view can have only one parent.
        View headerView = view.findViewById(R.id.headerViewLogin);
        mUsernameTextView = (TextView) headerView.findViewById(R.id.user_email);
        ViewGroup vg = (ViewGroup) headerView.getParent();
        vg.removeView(headerView);
        // Views inside a ListView must carry AbsListView.LayoutParams, so the params from the
        // original parent are replaced before adding.
        headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        mListView = (ListView) view.findViewById(android.R.id.list);
        // The header is added as not selectable, but it still takes list position 0 and shifts
        // every row below it, which is why onItemClick works from the view tag rather than the
        // position.
        mListView.addHeaderView(headerView,null,false);
        navigationModels = new ArrayList<NavigatorModel>();
        
        // Rows are added in display order, giving indices 0 blockedCategories, 1 blackList, 2
        // whiteList, 3 blockedKeywords, 4 devices, 5 disconnectDevice, 6 password, 7 licenseDays,
        // 8 purchaseLicense.
        blockedCategories = new NavigatorModel(R.drawable.ic_categories, getString(R.string.blockedCategories), 0, null);
        navigationModels.add(blockedCategories);
        
        blackList = new NavigatorModel(R.drawable.ic_black_list, getString(R.string.blackList), 0, null);
        navigationModels.add(blackList);
        
        whiteList = new NavigatorModel(R.drawable.ic_whitelist, getString(R.string.whiteList), 0, null);
        navigationModels.add(whiteList);
        
        blockedKeywords = new NavigatorModel(R.drawable.ic_keyword, getString(R.string.menu6), 0, null);
        navigationModels.add(blockedKeywords);
        
        devices = new NavigatorModel(R.drawable.ic_devices_attached, getString(R.string.connectedDevices), 0, null);
        navigationModels.add(devices);
        
        disconnectDevice = new NavigatorModel(R.drawable.ic_devices, getString(R.string.disconnectDevice), 0, null);
        navigationModels.add(disconnectDevice);
        
        password = new NavigatorModel(R.drawable.ic_password, getString(R.string.menu5), 0, null);
        navigationModels.add(password);
        // A positive count is appended after a space, and a zero or negative one becomes a bare
        // "0". With 12 days the title is licenseDaysLeft + " 12"; with -3 days it is
        // licenseDaysLeft + "0".
        String t=" ";
        if(Utility.getLicenseDays(getActivity().getApplicationContext())>0)
        	 t=t+Utility.getLicenseDays(getActivity().getApplicationContext());
        else
        	t="0";
        licenseDays = new NavigatorModel(0, getString(R.string.licenseDaysLeft)+t, 0, null);
        navigationModels.add(licenseDays);
        
        purchaseLicense = new NavigatorModel(0, getString(R.string.purchaseLicense), 0, null);
        navigationModels.add(purchaseLicense);
        
        navigatorModelAdapter = new NavigatorModelAdapter(getActivity(), navigationModels);
        simpleSectionedListAdapter = new SimpleSectionedListAdapter(getActivity(), R.layout.section_header, navigatorModelAdapter);
        // Section positions 0 and 4 match the list indices of blockedCategories and devices, so
        // the first four rows fall under webFilterSettings and the rows from devices onward under
        // accountSettings.
        simpleSectionedListAdapter.setSections(new SimpleSectionedListAdapter.Section[] {
				new SimpleSectionedListAdapter.Section(0, getString(R.string.webFilterSettings)),
				new SimpleSectionedListAdapter.Section(4, getString(R.string.accountSettings)),
		});
        mListView.setAdapter(simpleSectionedListAdapter);
        mListView.setOnItemClickListener(this);
        return view;
    }
	
	 @Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
	        // mUsernameTextView must already have been assigned in onCreateView, which runs before
	        // this callback.
	        mUsernameTextView.setText(Utility.getKPSBEmail(getActivity()));
		}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Same formatting as in onCreateView, repeated so the count is current each time the
		// fragment returns to the foreground.
		String t=" ";
        if(Utility.getLicenseDays(getActivity().getApplicationContext())>0)
        	 t=t+Utility.getLicenseDays(getActivity().getApplicationContext());
        else
        	t="0";
        licenseDays.setTitle(getString(R.string.licenseDaysLeft)+t);
		// The title is changed on the model object in place, so the adapter only needs notifying
		// to redraw the row.
		navigatorModelAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only rows built by NavigatorModelAdapter carry a ViewWrapper tag; views without one,
		// such as the header, are ignored.
		if (view.getTag()!=null && view.getTag() instanceof NavigatorModelAdapter.ViewWrapper) {
			NavigatorModelAdapter.ViewWrapper viewWrapper  = (NavigatorModelAdapter.ViewWrapper) view.getTag();
			// The cast assumes the fragment is hosted by MainActivity; any other host throws
			// ClassCastException here.
			MainActivity mainActivity = (MainActivity) getActivity();
			if (viewWrapper.model!=null) {
				// With fewer than one license day left, only the exempt rows still act. At 0 days,
				// tapping blackList shows the purchase toast while disconnectDevice or
				// purchaseLicense still run.
				if(Utility.getLicenseDays(getActivity().getApplicationContext())<1 && !viewWrapper.model.equals(purchaseLicense) && !viewWrapper.model.equals(backToBrowser) && !viewWrapper.model.equals(disconnectDevice) && !viewWrapper.model.equals(contactUs)){
					Toast.makeText(getActivity(),R.string.purchaseLicensePitch, Toast.LENGTH_LONG).show();
					
				}else{
					// Each match calls MainActivity first and then records the tap under a fixed
					// tracking name.
					if (viewWrapper.model.equals(blockedCategories)) {
						mainActivity.showRibbonMenuFromDashboard(R.id.smenu1);		
						Utility.trackThings("Blocked Categories",getActivity().getApplicationContext());
						
					} else if (viewWrapper.model.equals(blackList)) {
						mainActivity.showRibbonMenuFromDashboard(R.id.smenu2);
						Utility.trackThings("Black List",getActivity().getApplicationContext());
						
					} else if (viewWrapper.model.equals(whiteList)) {
						mainActivity.showRibbonMenuFromDashboard(R.id.smenu3);		
						Utility.trackThings("White List",getActivity().getApplicationContext());
						
					} else if (viewWrapper.model.equals(devices)) {
						mainActivity.showRibbonMenuFromDashboard(R.id.smenu4);
						Utility.trackThings("Device",getActivity().getApplicationContext());
						
					} else if (viewWrapper.model.equals(password)) {
						mainActivity.showRibbonMenuFromDashboard(R.id.smenu5);
						Utility.trackThings("Password",getActivity().getApplicationContext());
						
					} else if (viewWrapper.model.equals(backToBrowser)) {
						mainActivity.logout();
						Utility.trackThings("Back To Browser",getActivity().getApplicationContext());
					}else if(viewWrapper.model.equals(blockedKeywords)) {
						// Blocked keywords are opened with a MainActivity constant rather than a
						// menu resource id.
						mainActivity.showRibbonMenuFromDashboard(MainActivity.MENU_BLOCKED_KEYWORD);
						Utility.trackThings("Blocked Keywords",getActivity().getApplicationContext());
						
					}else if(viewWrapper.model.equals(favourite)) {
						mainActivity.showRibbonMenuFromDashboard(MainActivity.MENU_FAVOURITES);
						Utility.trackThings("Favorites",getActivity().getApplicationContext());
						
					}else if(viewWrapper.model.equals(disconnectDevice)){
						mainActivity.disconnnectDevice();
						Utility.trackThings("Disconnect Device",getActivity().getApplicationContext());
					}else if(viewWrapper.model.equals(purchaseLicense)){
						mainActivity.purchaseLicense();
						Utility.trackThings("Purchase License",getActivity().getApplicationContext());
					}else if(viewWrapper.model.equals(contactUs)){
						Intent i = new Intent(getActivity(), ContactActivity.class);
						// The activity is started from the application context, and Android
						// requires FLAG_ACTIVITY_NEW_TASK when starting from a non-Activity
						// context.
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getActivity().getApplicationContext().startActivity(i);
						Utility.trackThings("Contact Us",getActivity().getApplicationContext());
					}
				}
			}
		}
	}
}
