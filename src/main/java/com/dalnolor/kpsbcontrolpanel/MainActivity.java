/*
 * Runs a control panel screen for a filtering account that is managed through a server API.
 * onCreate binds the views and listeners, restores the saved rule into the spinner, and posts
 * populateData. That runs PopulateTask, which fetches the rule, categories, whitelist, blacklist,
 * devices, keywords and favourites using the static access key ak, saves categories and both lists
 * through DataHelper, and fills the list adapters. Each user action stores a code in the shared
 * updateType field and posts doUpdate; UpdateTask switches on that code once to call one endpoint
 * in the background and again to update storage and views. A ViewFlipper moves between a dashboard
 * and a detail page, and RibbonMenuItemClick chooses which single section of the detail page is
 * visible.
 */
package com.dalnolor.kpsbcontrolpanel;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import androidx.fragment.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.dalnolor.kpsbcontrolpanelmenu.iRibbonMenuCallback;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Receives ribbon menu selections through RibbonMenuItemClick. The static db and ak fields are
 * reachable from outside; db is created in onCreate and closed in onDestroy.
 */
public class MainActivity extends FragmentActivity implements iRibbonMenuCallback {

	private static final String TAG = "MainActivity";
    /**
     * Shared database helper, opened in onCreate and closed in onDestroy. UpdateTask rebuilds the
     * list adapters from it after each add, so it holds the list contents the screen shows after
     * an update.
     */
    public static DataHelper db;

    private ViewFlipper viewFlipper;
    private LinearLayout filterMenu;
    private LinearLayout blackListMenu;
    private LinearLayout whiteListMenu;
    private LinearLayout deviceMenu;
    private LinearLayout passwordMenu;
    private Spinner ruleMenu;
    private ListView categoryMenu;
    private ListView whiteList;
    private ListView blackList;
    private ListView deviceList;
    private LinearLayout favouriteMenu;
    private LinearLayout blockKeywordsMenu;
    
    private ListView keywordList;
    
    private ListView favouriteList;

	private EditText blackUrl;
    private CheckBox blackDomainCheckbox;
    private CheckBox blackSubDomainCheckbox;
    private EditText whiteUrl;
    private CheckBox addToStartPageCheckbox;
    private CheckBox whiteDomainCheckbox;
    private CheckBox whiteSubDomainCheckbox;
    
    private EditText keywordEditText;
    
    private EditText favouriteEditText;
    
    private EditText favouriteTitleEditText;
    
    
    private EditText oldPassword;
    private EditText password;
    private EditText confirmPassword;
    /**
     * Stays false until PopulateTask.onPostExecute finishes, whether the load succeeded or not.
     * The rule spinner listener ignores selections while it is false, so the selections that
     * displayRule makes during startup never post a setRule call.
     */
    private boolean dataReady;
    /**
     * Access key sent as the ak query parameter on every API request in this activity; it is not
     * assigned anywhere in this file.
     */
    public static String ak;
    
    private InputMethodManager inputMethodManager;
    
    
    /**
     * PopulateTask replaces this list and the next one on its background thread, and builds the
     * keyword and favourite adapters from them. UpdateTask cases 6 and 7 then append to these
     * lists and call notifyDataSetChanged on those same adapters.
     */
    ArrayList<Keyword> keywords;
    ArrayList<Favourite> favourites;
    private WebHelper web;
    private SharedPreferences settings;
    
    /**
     * Selects the action UpdateTask performs: 1 set rule, 2 add to blacklist, 3 add to whitelist,
     * 4 change password, 5 disconnect device, 6 add keyword, 7 add favourite. UpdateTask reads it
     * in both doInBackground and onPostExecute. A new value set before a running task finishes
     * would send its result to the wrong branch; the non-cancelable progress dialog covers the
     * screen while the task runs.
     */
    private int updateType;
    /**
     * These two codes are passed to RibbonMenuItemClick together with the R.id.smenu resource ids.
     * They are tested after those ids, so a value equal to one of them would never reach its own
     * branch.
     */
    public final static int MENU_BLOCKED_KEYWORD = 0x2296;
    public final static int MENU_FAVOURITES = 0x2297;
    
    /**
     * Resets the static LoginActivity.loggedIn flag and closes the shared db before the superclass
     * teardown. Because db is static, any code that reads MainActivity.db after this point gets
     * the closed helper.
     */
    @Override
    public void onDestroy()
    {
    	LoginActivity.loggedIn = false;
    	db.close();
    	super.onDestroy();
    }
    
    /**
     * Binds every view before any listener or task can use it. It then restores the saved rule and
     * posts the initial load, which runs only after onCreate returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main2);
        // Set before the spinner gets its adapter and listener, so the selection callbacks that
        // the adapter and displayRule trigger return early.
        dataReady = false;
        web = new WebHelper();
        db = new DataHelper(this);
        // Private preferences file. Its "CurrentRule" key holds the last rule code that the server
        // confirmed, one of "bb", "aw", "amw" or "bmb".
        settings = getSharedPreferences("KPSB-Settings", MODE_PRIVATE);
        
        viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
        
        filterMenu = (LinearLayout) findViewById(R.id.filtermenu);
        favouriteMenu = (LinearLayout) findViewById(R.id.favourite_menu);
        
        // Keyword matching
        blockKeywordsMenu = (LinearLayout) findViewById(R.id.blocked_keyword_menu);
        
        blackListMenu = (LinearLayout) findViewById(R.id.blacklistmenu);
        whiteListMenu = (LinearLayout) findViewById(R.id.whitelistmenu);
        deviceMenu = (LinearLayout) findViewById(R.id.devicemenu);
        passwordMenu = (LinearLayout) findViewById(R.id.passwordmenu);

        ruleMenu = (Spinner) findViewById(R.id.filterList);
		categoryMenu = (ListView) findViewById(R.id.categoryList);
        whiteList = (ListView) findViewById(R.id.whiteList);
        blackList = (ListView) findViewById(R.id.blackList);
        deviceList = (ListView) findViewById(R.id.deviceList);
        keywordList = (ListView) findViewById(R.id.blocked_keyword_list);
        favouriteList = (ListView) findViewById(R.id.favourite_list);
        
        blackUrl = (EditText) findViewById(R.id.burl);
        blackDomainCheckbox = (CheckBox) findViewById(R.id.bbdomain);
        blackSubDomainCheckbox = (CheckBox) findViewById(R.id.bbsubdomain);
        
        whiteUrl = (EditText) findViewById(R.id.wurl);
        
        addToStartPageCheckbox = (CheckBox) findViewById(R.id.wcbAddToStartPage);
        
        whiteDomainCheckbox = (CheckBox) findViewById(R.id.wcbdomain);
        whiteSubDomainCheckbox = (CheckBox) findViewById(R.id.wcbsubdomain);
        
        keywordEditText = (EditText)findViewById(R.id.wkeyword); 
        
        favouriteEditText =  (EditText)findViewById(R.id.wfavourite);
        
        favouriteTitleEditText =  (EditText)findViewById(R.id.wfavouriteTitle);
        
        ImageView blackAdd = (ImageView) findViewById(R.id.badd);
        ImageView whiteAdd = (ImageView) findViewById(R.id.wadd);
        ImageView keywordAdd = (ImageView) findViewById(R.id.keywordadd); 
        
        ImageView favouriteAdd = (ImageView) findViewById(R.id.favouriteadd); 
        
        oldPassword = (EditText) findViewById(R.id.oldpassword);
        password = (EditText) findViewById(R.id.password);
        confirmPassword = (EditText) findViewById(R.id.confirmpassword);
        
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // Dashboard-to-detail moves slide in from the right; onKeyDown switches to a left slide
        // when going back, and showRibbonMenuFromDashboard restores this animation.
        viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_right));
        
        // The subdomain option only means something together with whole-domain blocking, so it is
        // enabled only while the domain box is checked. Unchecking the domain box does not clear
        // it, but UpdateTask reads it only inside the domain branch.
        blackDomainCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					blackSubDomainCheckbox.setEnabled(isChecked);
				}
		});
        
        whiteDomainCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					whiteSubDomainCheckbox.setEnabled(isChecked);
				}
		});
        Button change = (Button) findViewById(R.id.change);
        change.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                	// The typed old password is hashed with WebHelper.MD5 and compared with the
                	// stored hash from Utility.getKPSBPassword. Only when that matches and the two
                	// new-password fields are equal is update type 4 posted. Two empty
                	// new-password fields count as equal.
                	if(!WebHelper.MD5(oldPassword.getText().toString()).equals(Utility.getKPSBPassword(getApplicationContext())))
                	{
                        Toast.makeText(MainActivity.this, getString(R.string.dialogoldpassword), Toast.LENGTH_LONG).show();
                	}
                	else if(!password.getText().toString().equals(confirmPassword.getText().toString())){
                        Toast.makeText(MainActivity.this, getString(R.string.dialogpassword), Toast.LENGTH_LONG).show();
                	}
                	else
                	{
                		updateType = 4;
                		mHandler.post(doUpdate);
                	}
                }
        });
        
        blackUrl.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        	public void onFocusChange(View view, boolean focussed) {
                blackUrl.length();
            }
        });

		whiteUrl.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        	public void onFocusChange(View view, boolean focussed) {
                whiteUrl.length();
            }
        });
     
		keywordAdd.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// TextUtils.isEmpty is true for null or zero length, so a keyword made only of
        		// spaces still gets through. The keyboard is hidden before the progress dialog
        		// appears.
        		if (!TextUtils.isEmpty(keywordEditText.getText())){
					inputMethodManager.hideSoftInputFromWindow(keywordEditText.getWindowToken(), 0); 
        			updateType = 6;
            		mHandler.post(doUpdate);
        		}
        	}
        });
		
        favouriteAdd.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// A favourite needs both a URL and a title; the title is sent as entered, and
        		// UpdateTask case 7 uses both fields again when it adds the local row.
        		if (!TextUtils.isEmpty(favouriteEditText.getText()) && !TextUtils.isEmpty(favouriteTitleEditText.getText())){
					inputMethodManager.hideSoftInputFromWindow(favouriteEditText.getWindowToken(), 0);
					inputMethodManager.hideSoftInputFromWindow(favouriteTitleEditText.getWindowToken(), 0);
        			updateType = 7;
            		mHandler.post(doUpdate);
        		}
        	}
        });
		
        
        blackAdd.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                	
                	
                	if(!isValid(blackUrl.getText().toString())){
                        Toast.makeText(MainActivity.this, getString(R.string.invalidurl), Toast.LENGTH_LONG).show();
                	}else{
						inputMethodManager.hideSoftInputFromWindow(blackUrl.getWindowToken(), 0);
                		updateType = 2;
                		mHandler.post(doUpdate);
                	}
                	
                }
        });
        
        whiteAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
               

                // The same check as the blacklist; the start page checkbox is read later in
                // UpdateTask, not here.
                if(!isValid(whiteUrl.getText().toString())){
                    Toast.makeText(MainActivity.this, getString(R.string.invalidurl), Toast.LENGTH_LONG).show();

                }else{
					inputMethodManager.hideSoftInputFromWindow(whiteUrl.getWindowToken(), 0);
                	updateType = 3;
                	mHandler.post(doUpdate);
                }
            }
        });
        	

		// The order of these labels sets the spinner positions 0 to 3. displayRule and
		// getCurrentRule both map those positions to "bb", "aw", "amw" and "bmb", so all three
		// must stay in the same order.
		final String[] filters = new String[] {
			getString(R.string.bb),
			getString(R.string.aw),
			getString(R.string.amw),
			getString(R.string.bmb), 
		};
		ArrayAdapter<String> ruleAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, filters);
		ruleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ruleMenu.setAdapter(ruleAdapter);
		
		ruleMenu.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	    	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Returns early before the first load is done, and also when the selection equals
                // the stored rule. The second case covers displayRule restoring the stored rule,
                // so that reverting a selection never sends a setRule request.
                if(!dataReady || getCurrentRule().equals(settings.getString("CurrentRule", ""))){
                    return;
                }
                // Without at least one license day the change is refused: a message is shown and
                // the spinner is put back to the stored rule. That change fires this listener
                // again, and the equality check above makes it return.
                if(Utility.getLicenseDays(getApplicationContext()) < 1){
                    Toast.makeText(getApplicationContext(), R.string.purchaseLicensePitch, Toast.LENGTH_LONG).show();
                    displayRule(settings.getString("CurrentRule", ""));
                }else{
                    if(dataReady)
                    {
                        updateType = 1;
                        mHandler.post(doUpdate);
                    }
                }
			}
		
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		// Shows the locally stored rule at once, before the server answers. An empty or unknown
		// stored value leaves the spinner on its adapter default, position 0.
		displayRule(settings.getString("CurrentRule", ""));
		
		// The load starts through the handler, so it begins after onCreate returns and the window
		// is ready for the progress dialog.
		mHandler.post(populateData);
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.trackThings(getLocalClassName(),getApplicationContext());
    }
    
    /**
     * Asks for confirmation first. Yes finishes the activity, which then reaches onDestroy and
     * resets the login flag; No only closes the dialog.
     */
    protected void logout() {
    	final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("");
        builder.setMessage(getString(R.string.confirmlogout));
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Created with the activity on the main thread, so posted runnables run there;
     * AsyncTask.execute has to be called from that thread.
     */
    Handler mHandler = new Handler();
    /**
     * Each run builds a new task because an AsyncTask instance can be executed only once.
     */
    private Runnable populateData = new Runnable() {
            public void run() {
            	new PopulateTask().execute(0);
            }
    };
    /**
     * Posted after updateType is set. The new UpdateTask reads whatever updateType holds when its
     * doInBackground starts.
     */
    private Runnable doUpdate = new Runnable() {
            public void run() {
            	new UpdateTask().execute(0);
            }
    };
    
    /**
     * Public entry point for disconnecting this device. It queues update type 5, and when the
     * server reports no error UpdateTask finishes this activity.
     */
    public void disconnnectDevice(){
    	updateType = 5;
    	mHandler.post(doUpdate);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
            return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            // Exit, help and settings items all return true; settings is consumed without any
            // action, and other items go to the superclass.
            boolean handled = true;
            
            if (item.getItemId() == R.id.MENU_EXIT) {
                    logout();
            }
            else if(item.getItemId() == R.id.MENU_HELP) {
                    showHelp();
            } 
            else if(item.getItemId() == R.id.MENU_SETTINGS){
            	// Settings item is consumed without action
            }
            else{
                    handled = super.onOptionsItemSelected(item);
            }
            
            return handled;
    }

    /**
     * Opens the help page through an ACTION_VIEW intent. Any failure to start it, such as no app
     * that can handle the URI, is logged and the screen stays as it is.
     */
    protected void showHelp() {

        try {
            Uri requestURI = Uri.parse("http://controlpanel.example/help/");
            Intent intent = new Intent(Intent.ACTION_VIEW, requestURI);
            startActivity(intent);
        } catch (Exception ex) {
            Utility.logErrorMsg("showHelp", TAG, ex);
        }
        
    }
    
    /**
     * Inverse of getCurrentRule: maps a rule code to its spinner position. An unknown or empty
     * code leaves the current selection unchanged.
     */
    private void displayRule(String rule)
    {
		if(rule.equals("bb"))
			ruleMenu.setSelection(0);
		else if(rule.equals("aw"))
			ruleMenu.setSelection(1);
		else if(rule.equals("amw"))
			ruleMenu.setSelection(2);
		else if(rule.equals("bmb"))
			ruleMenu.setSelection(3);
    }
    
    /**
     * The View parameter matches the signature Android needs for onClick handlers named in a
     * layout. This dialog and the whitelist one show the same hint text.
     */
    public void showFavouriteHelp(View view){
    	InfoDialog infoDialog = InfoDialog.newInstance(getTitle().toString(), getString(R.string.perosonalListHint));
    	infoDialog.show(this.getSupportFragmentManager(), null);
    }
    
    public void showKeywordHelp(View view){
    	InfoDialog infoDialog = InfoDialog.newInstance(getTitle().toString(), getString(R.string.keywordsHint));
    	infoDialog.show(this.getSupportFragmentManager(), null);
    }
	
    /**
     * Unlike the other help dialogs, this one uses the filter rule label as its title instead of
     * the activity title.
     */
    public void showFilterRuleHelp(View view){
    	InfoDialog infoDialog = InfoDialog.newInstance(getString(R.string.filterrule), getString(R.string.filterRuleHint));
    	infoDialog.show(this.getSupportFragmentManager(), null);
    	
    }
    
    public void showBlacklistHelp(View view){
    	InfoDialog infoDialog = InfoDialog.newInstance(getTitle().toString(), getString(R.string.perosonalBlackListHint));
    	infoDialog.show(this.getSupportFragmentManager(), null);
    }
    
    public void showWhitelistHelp(View view){
    	InfoDialog infoDialog = InfoDialog.newInstance(getTitle().toString(), getString(R.string.perosonalListHint));
    	infoDialog.show(this.getSupportFragmentManager(), null);
    }
    
    
	/**
	 * Reads the spinner position and returns its rule code. With no selection (position -1) or a
	 * position outside 0 to 3, it returns "", which never equals a stored rule code.
	 */
	private String getCurrentRule()
	{
		String rule = "";
		switch(ruleMenu.getSelectedItemPosition())
		{
			case 0:
				rule = "bb";
				break;
			case 1:
				rule = "aw";
				break;
			case 2:
				rule = "amw";
				break;
			case 3:
				rule = "bmb";
				break;
			default:
				break;
		}
		return rule;
	}
	
	/**
	 * Flips from the dashboard to the detail page and then shows the chosen section. onKeyDown
	 * assumes that the detail page is child 1 of the flipper.
	 */
	public void showRibbonMenuFromDashboard(int item){
		viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_right));
        viewFlipper.showNext();
        RibbonMenuItemClick(item);
	}
	
    @Override
	public void RibbonMenuItemClick(int item) {
		if(item ==  R.id.smenu1)
		{
			setTitle(R.string.menu1);
			filterMenu.setVisibility(View.VISIBLE);
			blackListMenu.setVisibility(View.GONE);
			whiteListMenu.setVisibility(View.GONE);
			deviceMenu.setVisibility(View.GONE);
			passwordMenu.setVisibility(View.GONE);
			
			blockKeywordsMenu.setVisibility(View.GONE);
			favouriteMenu.setVisibility(View.GONE);
		}
		else if(item ==  R.id.smenu2)
		{
			setTitle(R.string.menu2);
			filterMenu.setVisibility(View.GONE);
			blackListMenu.setVisibility(View.VISIBLE);
			whiteListMenu.setVisibility(View.GONE);
			deviceMenu.setVisibility(View.GONE);
			passwordMenu.setVisibility(View.GONE);
			
			blockKeywordsMenu.setVisibility(View.GONE);
			favouriteMenu.setVisibility(View.GONE);
		}
		else if(item ==  R.id.smenu3)
		{
			setTitle(R.string.menu3);
			filterMenu.setVisibility(View.GONE);
			blackListMenu.setVisibility(View.GONE);
			whiteListMenu.setVisibility(View.VISIBLE);
			deviceMenu.setVisibility(View.GONE);
			passwordMenu.setVisibility(View.GONE);
			
			blockKeywordsMenu.setVisibility(View.GONE);
			favouriteMenu.setVisibility(View.GONE);
		}
		else if(item ==  R.id.smenu4)
		{
			setTitle(R.string.menu4);
			filterMenu.setVisibility(View.GONE);
			blackListMenu.setVisibility(View.GONE);
			whiteListMenu.setVisibility(View.GONE);
			deviceMenu.setVisibility(View.VISIBLE);
			passwordMenu.setVisibility(View.GONE);
			
			blockKeywordsMenu.setVisibility(View.GONE);
			favouriteMenu.setVisibility(View.GONE);
		}
		else if(item ==  R.id.smenu5)
		{
			// Opening the password section also empties all three password fields, so text from an
			// earlier visit never reaches the change check.
			setTitle(R.string.menu5);
			filterMenu.setVisibility(View.GONE);
			blackListMenu.setVisibility(View.GONE);
			whiteListMenu.setVisibility(View.GONE);
			deviceMenu.setVisibility(View.GONE);
			passwordMenu.setVisibility(View.VISIBLE);
			
			blockKeywordsMenu.setVisibility(View.GONE);
			favouriteMenu.setVisibility(View.GONE);
			
			// Clear password text everytime password menu opens
			oldPassword.setText("");
			password.setText("");
			confirmPassword.setText("");
		}
		else if(item ==  MENU_BLOCKED_KEYWORD)
		{
			setTitle(R.string.menu6);
			filterMenu.setVisibility(View.GONE);
			blackListMenu.setVisibility(View.GONE);
			whiteListMenu.setVisibility(View.GONE);
			deviceMenu.setVisibility(View.GONE);
			passwordMenu.setVisibility(View.GONE);
			
			blockKeywordsMenu.setVisibility(View.VISIBLE);
			favouriteMenu.setVisibility(View.GONE);
		}
		
		else if(item ==  MENU_FAVOURITES)
		{
			setTitle(R.string.menu7);
			filterMenu.setVisibility(View.GONE);
			blackListMenu.setVisibility(View.GONE);
			whiteListMenu.setVisibility(View.GONE);
			deviceMenu.setVisibility(View.GONE);
			passwordMenu.setVisibility(View.GONE);
			
			blockKeywordsMenu.setVisibility(View.GONE);
			favouriteMenu.setVisibility(View.VISIBLE);
		}
		
	}
    

    /**
     * Loads the full state from the server in a fixed order of requests. It shows a blocking
     * progress dialog while it runs and builds new adapters only when every part succeeded.
     */
    private class PopulateTask extends AsyncTask<Integer, Integer, Integer> {
    	JSONObject jResult;
    	JSONObject dResult;
    	JSONArray aResult;
    	ProgressDialog dialog;
    	/**
    	 * fail marks a missing response or an exception; serverFail marks a response carrying an
    	 * error object. onPostExecute checks fail first, so a network failure hides a later server
    	 * error.
    	 */
    	boolean fail;
    	boolean serverFail;
    	String currentRule;
        ArrayList<Category> categories;
        ArrayList<ListedItem> blacklistItems;
        ArrayList<ListedItem> whitelistItems;
        ArrayList<Device> devices;
        
       
        
        @Override
        protected void onPreExecute() {
        	super.onPreExecute();
        	fail = false;
            dialog = new ProgressDialog(MainActivity.this);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.setMessage(getString(R.string.waitmsg));
            dialog.show();

        }
    	
        @Override
        protected Integer doInBackground(Integer... params) {
        	try {
                
                  categories = new ArrayList<Category>();
                  blacklistItems = new ArrayList<ListedItem>();
                  whitelistItems = new ArrayList<ListedItem>();
                  devices = new ArrayList<Device>();
                // These two are activity fields, replaced here on the background thread. The
                // adapters built from the earlier lists keep showing the old contents until
                // onPostExecute sets new adapters.
                keywords = new ArrayList<Keyword>();
                favourites = new ArrayList<Favourite>();
                
                
                
                 // The rule request comes first. If it returns nothing, fail is set and no other
                 // request is made; on success its result.rule becomes currentRule.
                 jResult = web.getObject("api/getRule/?ak=" + ak);
            if(jResult == null){
                fail = true;
            }else if(jResult.get("error") != null)
            {
                serverFail = true;
                // Returning here leaves jResult holding the error response, which onPostExecute
                // reads to show the server message.
                return 0;
            }else{
                dResult = (JSONObject) jResult.get("result");
                currentRule = dResult.get("rule").toString();
                jResult = web.getObject("api/getCategories/?lang="+Utility.getLocale()+"&ak=" + ak);
                
                if(jResult != null){
                    if(jResult.get("error") != null)
                    {
                        serverFail = true;
                        return 0;
                    }else{
                        dResult = (JSONObject) jResult.get("result");
                        aResult = (JSONArray) dResult.get("categories");
                        // Stored categories are cleared only when the server sent an array. If the
                        // array is missing, the old rows stay in storage while the adapter gets an
                        // empty list.
                        if(aResult != null)
                            db.deleteAll("category");
                        
                        for(int i = 0 ; aResult != null && i < aResult.size(); i++){
                            JSONObject cat = (JSONObject) aResult.get(i);
                            Category c = new Category();
                            c.categoryID = cat.get("categoryID").toString();
                            c.name = cat.get("categoryName").toString();
                            c.description = cat.get("categoryDescription").toString();
                            // accountID and disallowed may be missing from a category and default
                            // to "" and "0". The other three fields are required; a missing one
                            // throws and the outer catch sets fail.
                            if(cat.get("accountID") == null)
                                c.accountID = "";
                            else
                                c.accountID = cat.get("accountID").toString();
                            
                            if(cat.get("disallowed") == null)
                                c.disallowed = "0";
                            else
                                c.disallowed = cat.get("disallowed").toString();
                            categories.add(c);
                            db.saveCategory(c.categoryID,c.name,c.description,c.accountID,c.disallowed);
                        }
                         // Every whitelist field is read without a null check, so one incomplete
                         // entry fails the whole load through the outer catch.
                         jResult = web.getObject("api/getWhitelist/?ak=" + ak);
                         
                        if(jResult == null){
                            fail = true;
                        }else if(jResult.get("error") != null)
                        {
                            serverFail = true;
                            return 0;
                        }else{
                            dResult = (JSONObject) jResult.get("result");
                            aResult = (JSONArray) dResult.get("whitelist");
                            if(aResult != null)
                                db.deleteAll("whitelist");
                            
                            for(int i = 0 ; aResult != null && i < aResult.size(); i++){
                                JSONObject cat = (JSONObject) aResult.get(i);
                                ListedItem c = new ListedItem();
                                
                                c.url = cat.get("url").toString();
                                c.domain = cat.get("domain").toString();
                                c.accountID = cat.get("accountID").toString();
                                c.dateAdded = cat.get("dateAdded").toString();
                                c.allowed = cat.get("allowed").toString();
                                
                                whitelistItems.add(c);
                                db.saveWhitelist(c.url, c.domain, c.accountID, c.dateAdded,c.allowed);
                            }
                             // Same pattern as the whitelist: stored rows are replaced only when
                             // an array is present, and each entry is saved as it is parsed.
                             jResult = web.getObject("api/getBlacklist/?ak=" + ak);
                             if(jResult == null){
                                 fail = true;
                             } else if(jResult.get("error") != null)
                            {
                            	serverFail = true;
                            	return 0;
                            }
                             else{
                                 dResult = (JSONObject) jResult.get("result");
                                 aResult = (JSONArray) dResult.get("blacklist");
                                 if(aResult != null)
                                     db.deleteAll("blacklist");
                                 
                                 for(int i = 0 ; aResult != null && i < aResult.size(); i++){
                                     JSONObject cat = (JSONObject) aResult.get(i);
                                     ListedItem c = new ListedItem();
                                     c.url = cat.get("url").toString();
                                     c.domain = cat.get("domain").toString();
                                     c.accountID = cat.get("accountID").toString();
                                     c.dateAdded = cat.get("dateAdded").toString();
                                     c.allowed = cat.get("allowed").toString();
                                     
                                     blacklistItems.add(c);
                                     db.saveBlacklist(c.url, c.domain, c.accountID, c.dateAdded,c.allowed);
                                 }
                                 jResult = web.getObject("api/getDevices/?ak=" + ak);
                                 if(jResult == null){
                                     fail = true;
                                 } else if(jResult.get("error") != null)
                                 {
                                     serverFail = true;
                                     return 0;
                                 }else{
                                     aResult = (JSONArray) ((JSONObject)jResult.get("result")).get("devices");
                                     // When the server sends no devices, one placeholder device is
                                     // added whose id is the "no devices" text, so the list shows
                                     // a message row rather than an empty list. Devices are kept
                                     // only in memory, not in storage.
                                     if(aResult == null || aResult.size() == 0){
                                         Device d = new Device();
                                         d.id = getString(R.string.nodevices);
                                         d.name = "";
                                         d.os = "";
                                         devices.add(d);
                                     }else{
                                     	for(int j = 0 ; j < aResult.size(); j++){
                                             JSONObject device = (JSONObject) aResult.get(j);
                                             Device d = new Device();
                                             d.id = device.get("deviceID").toString();
                                             d.name = device.get("deviceName").toString();
                                             if(device.get("deviceOS") == null)
                                                 d.os = "";
                                             else
                                                 d.os = device.get("deviceOS").toString();
                                             devices.add(d);
                                         }
                                     }
                                 }
                                     
                                 // Retrieve keywords
                                 
                                 jResult = web.getObject("api/getKeywords?ak=" + ak);
                                 // Keywords are kept in memory only. A missing or empty array
                                 // leaves the new empty list in place.
                                 if(jResult == null){
                                	 fail = true;
                                 }else if(jResult.get("error") != null)
                                 {
                                	 serverFail = true;
                                	 return 0;
                                 } else{
                                	  aResult = (JSONArray) ((JSONObject) jResult.get("result")).get("keywords");
                                	  if(aResult != null && aResult.size() != 0){
                                         for(int j = 0 ; j < aResult.size(); j++){
                                              JSONObject keywordJson = (JSONObject) aResult.get(j);
                                              Keyword keyword = new Keyword();
                                              keyword.keyword = keywordJson.get("keyword").toString();
                                              keyword.allowed = keywordJson.get("allowed").toString();
                                              keyword.dateAdded = keywordJson.get("dateAdded").toString();
                                              keywords.add(keyword);
                                         }
                                      } 
                                 }
                                 
                                 // Retrieve Favourites 
                                 String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                                 jResult = web.getObject("public_api/getFavorites?ak=" + ak +"&id="+deviceId);
                                 if(jResult == null){
                                	 fail = true;
                                 }else if(jResult.get("error") != null)
                                 {
                                	 serverFail = true;
                                	 return 0;
                                 } else{
                                	  aResult = (JSONArray) ((JSONObject) jResult.get("result")).get("favorites");
                                	  if(aResult != null && aResult.size() != 0){
                                         for(int j = 0 ; j < aResult.size(); j++){
                                              JSONObject keywordJson = (JSONObject) aResult.get(j);
                                              Favourite favourite = new Favourite();
                                              favourite.favUrl = keywordJson.get("favUrl").toString();
                                              favourite.favDescription = keywordJson.get("favDescription").toString();
                                              favourite.favName = keywordJson.get("favName").toString();
                                              favourite.favDateAdded = keywordJson.get("favDateAdded").toString();
                                              favourite.favSortIndex = keywordJson.get("favSortIndex").toString();
                                       	      favourites.add(favourite);
                                         }
                                      } 
                                 }
                             }
                        }
                    }
                }else{
                    fail = true;
                }
            }
			} catch (Exception ex) {
				fail = true;
				Utility.logErrorMsg("Server API Call", TAG, ex);
			}           
            return 0;
        }

        /**
         * Dismisses the progress dialog first, then handles the result in order: fail, then
         * serverFail, then success. A server error whose code is "401" finishes the activity once
         * its dialog is dismissed.
         */
        protected void onPostExecute(Integer result) {
        	if (dialog.isShowing()) {
                dialog.dismiss();
            }
        	if(fail){
        		final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(getString(R.string.dialogerror));
	            builder.setMessage(getString(R.string.dialognodata));
	            builder.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                            dialog.dismiss();
	                    }
	            });
	            AlertDialog alert = builder.create();
	            alert.show();
        	} else if(serverFail)
        	{
        		// jResult still holds the failing response, because every serverFail path returns
        		// right after receiving it.
        		if(jResult.get("error") != null)
        		{
        			dResult = (JSONObject)jResult.get("error");
	        		final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		            builder.setTitle(getString(R.string.dialogerror));
		            builder.setMessage(dResult.get("message").toString());
		            builder.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                            dialog.dismiss();
		                            if(dResult.get("code").toString().equals("401"))
		                            {
		                            	finish();
		                            }
		                    }
		            });
		            AlertDialog alert = builder.create();
		            alert.show();
        		}
        	}else{
        		// The confirmed rule is saved before displayRule runs. dataReady is still false
        		// here, so the selection that displayRule makes is not sent back as a setRule
        		// update.
        		SharedPreferences.Editor ed = settings.edit();
        		ed.putString("CurrentRule", currentRule);
        		ed.commit();
				displayRule(currentRule);
            	categoryMenu.setAdapter(new CategoryAdapter(MainActivity.this, R.layout.twocolumn, categories));
                whiteList.setAdapter(new ListedItemAdapter(MainActivity.this,R.layout.listitem, whitelistItems,"whitelist"));
                blackList.setAdapter(new ListedItemAdapter(MainActivity.this,R.layout.listitem, blacklistItems,"blacklist"));
                deviceList.setAdapter(new DeviceAdapter(MainActivity.this,android.R.layout.simple_list_item_2,devices));

                keywordList.setAdapter(new KeywordListedItemAdapter(MainActivity.this,R.layout.listitem, keywords,"keywords"));
                favouriteList.setAdapter(new FavouritesItemAdapter(MainActivity.this,R.layout.fav_item, favourites,""));
        	}
        	
        	// Set after every outcome, failed or not, so from now on spinner changes post setRule
        	// requests. The update check also starts after every load.
        	dataReady = true;
            new UpdateCheckTask().execute();
        }
	}
    
    
    /**
     * Performs the single action chosen by updateType. doInBackground stores the response in
     * jResult, and onPostExecute applies it to storage and views.
     */
    private class UpdateTask extends AsyncTask<Integer, Integer, Integer> {
    	JSONObject jResult;
    	JSONObject dResult;
    	ProgressDialog dialog;
    	boolean fail;
    	String newHash;
    	String deviceId;
        /**
         * Up to three responses for one add: slot 0 is the domain or plain URL, slot 1 is the
         * wildcard subdomain, and slot 2 is the start page URL (whitelist only). Slots that were
         * never requested stay null and are skipped in onPostExecute.
         */
        JSONObject[] whiteListResult;
        JSONObject[] blackListResult;
		
        
        @Override
        protected void onPreExecute() {
        	super.onPreExecute();
        	fail = false;
            dialog = new ProgressDialog(MainActivity.this);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.setMessage(getString(R.string.waitmsg));
            dialog.show();

        }
    	
        @Override
        protected Integer doInBackground(Integer... params) {
        	// Read for every action, although only cases 5 and 7 and the start page favourite use
        	// it.
        	deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); 
        	
           switch(updateType){
           	  case 1:
           		  // The rule code is sent as a path segment. If the spinner has no selection,
           		  // getCurrentRule returns "" and the path gets an empty segment.
           		  jResult = web.getObject("api/setRule/"+getCurrentRule()+"/?ak=" + ak);
           		  break;
           	  case 2:
           		  
           		blackListResult = new JSONObject[3];
           		// In the domain branch the base domain from Utility.getBaseDomain is sent
           		// unencoded. The subdomain request sends "*." plus that host through URLEncoder;
           		// for host "example.com" it sends "*.example.com" unchanged, since '*' and '.' are
           		// not encoded. jResult ends up holding the last response.
           		if(blackDomainCheckbox.isChecked()){
						try {
							String host = Utility.getBaseDomain(blackUrl.getText().toString());
							jResult = web.getObject("api/addDomain/blacklist/?ak=" + ak + "&url=" + host);
							blackListResult[0] = jResult;
								if(blackSubDomainCheckbox.isChecked()){										
									jResult = web.getObject("api/addDomain/blacklist/?ak=" + ak + "&url=" + URLEncoder.encode("*." + host, "utf-8"));
									blackListResult[1] = jResult;
								}

						} catch (UnsupportedEncodingException e) {}
          		  }
				else 
				{
					// Without the domain option the whole text is sent as one URL, encoded with
					// KPSBServerUtils.encode.
					jResult = web.getObject("api/addDomain/blacklist/?ak=" + ak + "&url="+KPSBServerUtils.encode(blackUrl.getText().toString()));
					blackListResult[0] = jResult;
				}
          		  break;

           	  case 3:
           		  whiteListResult = new JSONObject[3];
           		  // A plain URL goes into slot 0 only when the start page box is unchecked,
           		  // because the start page branch below sends the URL itself into slot 2.
           		  if(whiteDomainCheckbox.isChecked()){
           			  try {
						String host = Utility.getBaseDomain(whiteUrl.getText().toString());
						whiteListResult[0] = web.getObject("api/addDomain/whitelist/?ak=" + ak + "&url=" + host);
						jResult = whiteListResult[0];
						if(whiteSubDomainCheckbox.isChecked()){
							whiteListResult[1] = web.getObject("api/addDomain/whitelist/?ak=" + ak + "&url=" + URLEncoder.encode("*." + host, "utf-8"));
							jResult = whiteListResult[1];
						}
					} catch (UnsupportedEncodingException e) {}
           		  } 
           		  else if(!addToStartPageCheckbox.isChecked()){
           			  jResult = web.getObject("api/addDomain/whitelist/?ak=" + ak + "&url=" + KPSBServerUtils.encode(whiteUrl.getText().toString()));
           			  whiteListResult[0] = jResult;
           		  }
           		  // A URL that does not parse is passed through Utility.checkUrl and parsed again;
           		  // if it still fails, nothing is sent for the start page. With the domain box
           		  // unchecked, that leaves jResult null, so the whole action is reported as fail.
           		  if(addToStartPageCheckbox.isChecked()){
           			  String url = whiteUrl.getText().toString();
           			  boolean addUrl = true;
						try {
							new URL(url);		
						} catch (MalformedURLException e1) {
							url = Utility.checkUrl(url);
							try{
								new URL(url);
							}
							catch(Exception e){
								addUrl = false;
							}
						}
						if(addUrl){
							jResult = web.getObject("api/addDomain/whitelist/?ak=" + ak + "&url=" + KPSBServerUtils.encode(url));
							whiteListResult[2] = jResult;
							addWhitelistToFavorite(url, addUrl);
						}
           		  } 
           		  break;
           	  case 4:
           		  // The server gets both the stored old hash and the new hash; the local copy
           		  // changes only after success, in onPostExecute.
           		  newHash = WebHelper.MD5(password.getText().toString());
           		  jResult = web.getObject("api/changePassword/?ak=" + ak + "&old_hashed=" + Utility.getKPSBPassword(getApplicationContext()) + "&new_hashed=" + newHash);
           		  break;
           	  case 5:
           		  // Disconnects this device, identified by its ANDROID_ID, not any device chosen
           		  // from the list.
           		  jResult = web.getObject("api/disconnectDevice/?ak=" + ak + "&id=" + deviceId);
           		  break;
           	  case 6:
                  jResult = web.getObject("api/addKeyword/?ak=" + ak + "&keyword=" + KPSBServerUtils.encode(keywordEditText.getText().toString()));
                  break;
           	  case 7:
           		  try{
                  // Title and URL are both URL-encoded, and the favourite is always added at sort
                  // index 0.
                  jResult = web.getObject("public_api/addFavorite/?ak=" + ak + "&id="+deviceId+"&title=" + URLEncoder.encode(favouriteTitleEditText.getText().toString(),"utf-8") + "&url=" + URLEncoder.encode(favouriteEditText.getText().toString(),"utf-8")+"&sortIndex=0");
           		    }catch(UnsupportedEncodingException e){}
           		  break;
           }
           // A null response marks fail. A response without an error object gives its result to
           // dResult for onPostExecute. An error response leaves dResult unset, and onPostExecute
           // shows its message.
           if(jResult == null)
           {
               fail = true;
           }
           else if(jResult.get("error") == null)
           {
           		dResult = (JSONObject) jResult.get("result");
           } 
           return 0;
        }

        /**
         * Adds the whitelisted start page as a favourite as well, titled with the page title that
         * TitleExtractor fetches. The response is ignored, and any failure, including a URL that
         * still does not parse after checkUrl, is only logged, so the whitelist result is
         * unaffected.
         */
        private void addWhitelistToFavorite(String url, boolean valid){
			try {
				boolean addUrltoFavorite = valid;
				try {
					new URL(url);		
				} catch (MalformedURLException e1) {
					url = Utility.checkUrl(url);
					new URL(url);		
					addUrltoFavorite = true;
				}
				
				if(addUrltoFavorite){
					web.getObject("public_api/addFavorite/?ak=" + ak + "&id="+deviceId+"&title=" + URLEncoder.encode(TitleExtractor.getPageTitle(url),"utf-8") + "&url=" + URLEncoder.encode(url,"utf-8")+"&sortIndex=0");
				}
			}
			catch(Exception ex){
				Utility.logErrorMsg("addToFavorite", TAG, ex);
			}
        }        
        
        @Override
        protected void onPostExecute(Integer result) {
        	try{
	        	if (dialog != null && dialog.isShowing()) {
	                dialog.dismiss();
	            }
	        	if(fail){
	        		final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
	                builder.setTitle(getString(R.string.dialogerror));
		            builder.setMessage(getString(R.string.dialognodata));
		            builder.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                            dialog.dismiss();
		                    }
		            });
		            AlertDialog alert = builder.create();
		            alert.show();
	        	}
	        	else if(jResult.get("error") != null)
	        	{
	        		dResult = (JSONObject) jResult.get("error");
	        		final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		            builder.setTitle(getString(R.string.dialogerror));
		            builder.setMessage(dResult.get("message").toString());
		            builder.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                            dialog.dismiss();
		                            if(dResult.get("code").toString().equals("401"))
		                            {
		                            	finish();
		                            }
		                    }
		            });
		            AlertDialog alert = builder.create();
		            alert.show();
	        	}
	        	else
	        	{
	        		switch(updateType)
	             	{
	        			case 1:
	        				// The preference changes only when the server reports success "true".
	        				// Otherwise the spinner keeps the new selection while the stored rule
	        				// stays the old one.
	        				if(dResult.get("success").toString().equals("true"))
	        				{
		        				SharedPreferences.Editor ed = settings.edit();
		    	        		ed.putString("CurrentRule", getCurrentRule());
		    	        		ed.commit();
	        				}
	        				break;
		             	case 2:
		             		// Each slot that received a response without an error is saved to the
		             		// blacklist, and any whitelist row with the same domain is deleted, so
		             		// one domain is not kept on both lists.
		             		for(JSONObject jsonObject : blackListResult){
		             			if(jsonObject != null && jsonObject.get("error") == null){
		             				dResult = (JSONObject) jsonObject.get("result");
				             		ListedItem item = new ListedItem();
				             		item.accountID = dResult.get("accountID").toString();
				             		item.domain = dResult.get("domain").toString();
				             		item.url = dResult.get("url").toString();
				             		item.dateAdded = dResult.get("dateAdded").toString();
				             		item.allowed = dResult.get("allowed").toString();
				             		db.saveBlacklist(item.url, item.domain, item.accountID, item.dateAdded,item.allowed);
				             		db.deleteRowByColumn("whitelist", "domain", item.domain);
		             			}
		             		}
		             		// Both adapters are rebuilt from storage, because the blacklist add
		             		// can also remove whitelist rows.
		             		blackList.setAdapter(new ListedItemAdapter(MainActivity.this,R.layout.listitem, db.getList("blacklist"),"blacklist"));
		             		whiteList.setAdapter(new ListedItemAdapter(MainActivity.this,R.layout.listitem, db.getList("whitelist"),"whitelist"));
		             		blackUrl.setText("");
		             		blackDomainCheckbox.setChecked(false);
		             		blackSubDomainCheckbox.setChecked(false);
		             		
		             			
		             		break;
		             	case 3:
		             		// Mirror of the blacklist case: saved entries remove any blacklist row
		             		// for the same domain, up to three entries per add.
		             		for(JSONObject jsonObject : whiteListResult){
		             			if(jsonObject != null && jsonObject.get("error") == null){
		             				dResult = (JSONObject) jsonObject.get("result");
				             		ListedItem item = new ListedItem();
				             		item.accountID = dResult.get("accountID").toString();
				             		item.domain = dResult.get("domain").toString();
				             		item.url = dResult.get("url").toString();
				             		item.dateAdded = dResult.get("dateAdded").toString();
				             		item.allowed = dResult.get("allowed").toString();
				             		db.saveWhitelist(item.url, item.domain, item.accountID, item.dateAdded,item.allowed);
				             		db.deleteRowByColumn("blacklist", "domain", item.domain);
				             		
		             			}
		             		}
		             		// The start page checkbox is not reset here, unlike the URL field and
		             		// the domain checkboxes.
		             		whiteList.setAdapter(new ListedItemAdapter(MainActivity.this,R.layout.listitem, db.getList("whitelist"),"whitelist"));
		             		blackList.setAdapter(new ListedItemAdapter(MainActivity.this,R.layout.listitem, db.getList("blacklist"),"blacklist"));
		             		whiteUrl.setText("");
		             		whiteDomainCheckbox.setChecked(false);
		             		whiteSubDomainCheckbox.setChecked(false);
		             		
		             		break;
		             	case 4:
		             		// The new hash replaces the stored password only after the server
		             		// accepted it, so the next old-password check compares against it.
		             		Utility.SetKPSBPassowrd(getApplicationContext(), WebHelper.MD5(password.getText().toString()));
		             		final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		                    builder.setTitle("");
		                    builder.setMessage(dResult.get("message").toString());
		                    builder.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
		                            public void onClick(DialogInterface dialog, int which) {
		                                    dialog.dismiss();
		                            }
		                    });
		                    AlertDialog alert = builder.create();
		                    alert.show();
		                    break;
		            	case 5:
		            		// A successful disconnect closes this screen, which reaches onDestroy
		            		// and resets the login flag.
		            		finish();
		            		break;
						case 6:
							// The keyword row is built from the server result; its allowed field
							// is left unset.
							Keyword keyword = new Keyword();
							keyword.dateAdded = dResult.get("dateAdded").toString();
							keyword.keyword = dResult.get("keyword").toString();
							keywords.add(keyword);
							((KeywordListedItemAdapter)keywordList.getAdapter()).notifyDataSetChanged();
							keywordEditText.setText("");
							break;
						case 7:
							// The favourite row is built from the two text fields rather than the
							// server response, so it has no date, description or sort index.
							Favourite favourite = new Favourite();
							favourite.favName = favouriteTitleEditText.getText().toString();
							favourite.favUrl = favouriteEditText.getText().toString();
							favourites.add(favourite);
							((FavouritesItemAdapter)favouriteList.getAdapter()).notifyDataSetChanged();
							
							favouriteTitleEditText.setText("");
							favouriteEditText.setText("");
							break;
	             	}
	        	}
	        } catch(Exception ex){}
        }
    }
    
    
    private boolean isValid(String url){
    	String fixedUrl = url;
    	fixedUrl = fixedUrl.trim().toLowerCase();
    	if(fixedUrl.length() == 0 || fixedUrl.equals("http://")){
    		return false;
    	}
    	else{
    		return true;
    	}
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;

		// Back key returns from the detail page to the dashboard, or asks to log out
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(viewFlipper.getDisplayedChild() == 1)
			{
		        viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left));
		        viewFlipper.showPrevious();
		        setTitle(R.string.app_name);
			}
			else
			{
		        logout();
			}
		}else{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}


    public void showUpdateDialog() {
        UpdatePrompt.showUpdateDialog(this);
    }

    /**
     * Asks CommunicationManager.promptForUpdate off the main thread and shows the update dialog
     * only when it returns true. An exception is logged and counts as false. It starts after every
     * PopulateTask finishes.
     */
    private class UpdateCheckTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            Utility.logMsg("DisplayPromoTask::doInBackground", TAG);
            try {


                result = CommunicationManager.promptForUpdate(getApplicationContext());

            } catch (Exception e) {
                Utility.logErrorMsg("DisplayPromoTask:doInBackground:", TAG, e);
            }
            return result;
        }

        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                showUpdateDialog();
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    /**
     * Public hook that passes the license upgrade on to Utility.upgrade, using the application
     * context.
     */
    public void purchaseLicense(){
        Utility.upgrade(getApplicationContext());
    }
}
