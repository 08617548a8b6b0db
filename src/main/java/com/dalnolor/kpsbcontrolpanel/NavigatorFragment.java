/*
 * Shows a grid of settings entries under section headers and turns a tap on an entry into an
 * action: launching a companion app or its Play Store page, starting sign-in, license, contact or
 * account screens, or swapping in the entry's own fragment. getInstance puts the models, a target
 * container id and an index to open into the arguments, and onCreate reads them back. The grid's
 * column count and adapter are set up once, on the first layout pass that gives the grid a width.
 * onResume refreshes the email label and may open one entry at once. Sign-in results return
 * through onActivityResult, and taps in the inner adapter reach navigateToModel through
 * modelClicked.
 */
package com.dalnolor.kpsbcontrolpanel;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog.Builder;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseUser;
import com.dalnolor.kidsafebrowser.R;
import com.dalnolor.kpsbcontrolpanel.inapp.InAppStartUpActivityNew;
import com.dalnolor.library.singlesignon.SingleSignOn;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import com.dalnolor.kidsafebrowser.controllers.SimpleDialogFragment;

/**
 * Acts as its own item-click, scroll, model-click and view-click listener; scroll callbacks are
 * only passed on to the host activity when it also implements OnScrollListener.
 */
public class NavigatorFragment extends Fragment implements
        OnItemClickListener, OnScrollListener, NavigateModelClickedListener, OnClickListener {

    private static final int REQUEST_INVITE = 9000;
    private ArrayList<NavigatorModel> navigatorModels;
    private TextView emailAddress;
    /**
     * When set before onResume, the first model is opened there without animation and the flag is
     * cleared, so it fires once.
     */
    private boolean inflateImmediately;
    private static final String TAG = "NavigatorFragment";
    private boolean animateFragmentChanges = true;
    private NavigatorModelAdapter adapter;
    /**
     * contentId is the container that entry fragments replace, and 0 falls back to
     * R.id.settings_v2_content. navigateToModel is the index of a model to open on resume, and -1
     * means none.
     */
    private int contentId, navigateToModel;
    private boolean isNewUser = true;
    private RecyclerView mRecyclerView;
    private GridLayoutManager gridLayoutManager;
    private SectionedGridRecyclerViewAdapter mSectionedAdapter;

    /**
     * Delegates to the activity overload, so the fragment must be attached or getActivity() is
     * null.
     */
    public static void openPlayStoreForPackageName(final Fragment fragment, final String packageName) {
        openPlayStoreForPackageName(fragment.getActivity(), packageName);
    }

    /**
     * Builds a confirmation dialog naming the app; only the OK button launches the store, and
     * Cancel just closes the dialog.
     */
    public static void openPlayStoreForPackageName(final FragmentActivity activity, final String packageName) {
        Builder builder = new Builder(activity);
        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    try {
                        // The referrer query from Utility is joined to the market URL with "&"; if
                        // launching with the true form throws, the catch retries with the false
                        // form of the URL.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utility.getMarketURLFromPackage(packageName, true) + "&" + Utility.getPlayStoreReferredQS("manage_websites")));
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        // Without a store app, the web page of the store; a second failed launch is ignored.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utility.getMarketURLFromPackage(packageName, false) + "&" + Utility.getPlayStoreReferredQS("manage_websites")));
                        try {
                            activity.startActivity(intent);
                        } catch (Exception e2) {
                        }
                    }
                }
            }
        };

        // Only the two package names below are mapped to a display-name string for the message.
        int message = 0;
        switch (packageName) {
            case "com.dalnolor.kidsplace":
                message = R.string.kp;
                break;
            case "com.dalnolor.kidsvideoplayer":
                message = R.string.kidsVideoPlayer;
                break;
        }

        // The install message is formatted with the chosen app name as its argument.
        builder.setMessage(activity.getString(
                R.string.settings_install_message, activity
                        .getString(message)));
        builder.setPositiveButton(android.R.string.ok,
                clickListener).setNegativeButton(android.R.string.cancel, null);

        // The built AlertDialog is wrapped in a SimpleDialogFragment and shown through the
        // activity's support fragment manager with no tag.
        SimpleDialogFragment appCompatDialogFragment = SimpleDialogFragment.newInstance(builder.create());
        appCompatDialogFragment.show(
                activity.getSupportFragmentManager(),
                null);
    }

    /**
     * Errors from starting the process are only printed; the caller gets no result and no signal
     * of failure.
     */
    private void clearAppData() {
        Runtime runtime = Runtime.getRuntime();
        try {
            // Wipes this app's data through the package manager
            runtime.exec("pm clear " + getActivity().getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Models go in with putSerializable, so every NavigatorModel in the list must be Serializable
     * for the bundle to be written out.
     */
    public static NavigatorFragment getInstance(
            ArrayList<NavigatorModel> navigatorModels, int contentView,
            int navigateToModel) {
        NavigatorFragment fragment = new NavigatorFragment();
        Bundle args = new Bundle();
        args.putSerializable("models", navigatorModels);
        args.putInt("contentId", contentView);
        args.putInt("navigateToModel", navigateToModel);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needs mRecyclerView already found, so it runs from the layout listener in onCreateView after
     * the span count is set. An empty or null model list leaves the inner adapter with nothing
     * submitted.
     */
    private void initAdapter() {
        adapter = new NavigatorModelAdapter(this);
        if (navigatorModels != null && navigatorModels.size() != 0) {
            adapter.submitList(navigatorModels);
        }

        List<SectionedGridRecyclerViewAdapter.Section> sections =
                new ArrayList<SectionedGridRecyclerViewAdapter.Section>();

        //Sections
        sections.add(new SectionedGridRecyclerViewAdapter.Section(0, getString(R.string.customize_content_and_control)));
        // Three headers are passed, with the values 0, 3 and 8 and their localized titles.
        sections.add(new SectionedGridRecyclerViewAdapter.Section(3, getString(R.string.personal_settings)));
        sections.add(new SectionedGridRecyclerViewAdapter.Section(8, getString(R.string.content_settings)));

        //Add your adapter to the sectionAdapter
        SectionedGridRecyclerViewAdapter.Section[] dummy = new SectionedGridRecyclerViewAdapter.Section[sections.size()];
        mSectionedAdapter = new
                SectionedGridRecyclerViewAdapter(getActivity(), R.layout.settings_header_item, android.R.id.text1, mRecyclerView, adapter);
        mSectionedAdapter.setSections(sections.toArray(dummy));

        //Apply this adapter to the RecyclerView
        mRecyclerView.setAdapter(mSectionedAdapter);
    }

    /**
     * Chooses the action by comparing the model's title, ignoring case, with localized strings in
     * a fixed order; the first match wins and any other title falls to the fragment branch. Any
     * exception is logged, not thrown.
     */
    private void navigateToModel(final NavigatorModel model,
                                 boolean animate) {
        try {
            // Entries titled with R.string.empty do nothing when tapped.
            if (model.title.equalsIgnoreCase(getString(R.string.empty))) {
                return;
            }

            if (model.title.equalsIgnoreCase(getString(R.string.manage_filering))) {
                // With no stored email the sign-in flow starts instead; otherwise LoginActivity
                // opens with the MANAGE_BROWSER action.
                if (Utility.getKPSBEmail(getActivity()).equalsIgnoreCase("")) {
                    showKPSBPasswordPrompt();

                } else {
                    Intent intentManageBrowser = new Intent(getActivity().getBaseContext(), LoginActivity.class);
                    intentManageBrowser.setAction("com.dalnolor.kidsafebrowser.MANAGE_BROWSER");
                    startActivity(intentManageBrowser);
                }
            } else if (model.title.equalsIgnoreCase(getString(R.string.manage_apps))) {
                // The installed app is launched directly, and otherwise the store dialog is shown;
                // each path is tracked under its own name.
                if (Utility.isPackageExists("com.dalnolor.kidsplace", getActivity())) {
                    Intent intent = getActivity().getPackageManager()
                            .getLaunchIntentForPackage(
                                    "com.dalnolor.kidsplace");
                    getActivity().startActivity(intent);
                    Utility.trackThings("/manage_apps",
                            getActivity().getApplicationContext());
                } else {
                    openPlayStoreForPackageName(this, "com.dalnolor.kidsplace");
                    Utility.trackThings("/manage_apps_playstore",
                            getActivity().getApplicationContext());
                }
            } else if (model.title
                    .equalsIgnoreCase(getString(R.string.manage_videos))) {
                // The intent names both an action and a package, so it resolves only in that app;
                // ActivityNotFoundException sends the user to the store dialog.
                try {
                    Intent intent = new Intent(
                            "com.dalnolor.kidsvideoplayer.aciton.SELECT_VIDEOS");
                    intent.setPackage("com.dalnolor.kidsvideoplayer");
                    getActivity().startActivity(intent);
                    Utility.trackThings("/manage_videos",
                            getActivity().getApplicationContext());
                } catch (ActivityNotFoundException e) {
                    openPlayStoreForPackageName(this, "com.dalnolor.kidsvideoplayer");
                    Utility.trackThings("/manage_videos_playstore",
                            getActivity().getApplicationContext());

                }
            } else if (model.title.equalsIgnoreCase(getString(R.string.license))) {
                // The license screen needs a linked email; without one the sign-in flow starts and
                // the method returns.
                if (Utility.getKPSBEmail(getActivity()).equalsIgnoreCase("")) {
                    showKPSBPasswordPrompt();
                    return;
                }

                startActivity(new Intent(getActivity(), InAppStartUpActivityNew.class));


            } else if (model.title.equalsIgnoreCase(getString(R.string.contact_us))) {
                startActivity(new Intent(getActivity(), ContactActivity.class));
            } else if (model.title.equalsIgnoreCase(getString(R.string.accountSettings))) {
                // A three-button dialog: the exit button clears app data, cancel closes it, and
                // delete opens a second confirmation.
                if (getActivity() != null) {
                    new Builder(getActivity())
                            .setMessage(R.string.account_settings_confirmation)
                            .setPositiveButton(R.string.menu_exit,
                                    (dialogInterface, i) -> {
                                        clearAppData();
                                    })
                            .setNegativeButton(android.R.string.cancel, null)
                            .setNeutralButton(R.string.delete,
                                    (dialogInterface, i) -> {
                                        Builder builder = new Builder(getActivity())
                                                .setMessage(R.string.delete_account_confirmation)
                                                .setPositiveButton(R.string.okay,
                                                        (dialogInterface1, i1) -> {
                                                            // On confirmed deletion it shows instructions, opens
                                                            // a web page with the stored token after idToken=,
                                                            // finishes the activity and then clears app data.
                                                            Toast.makeText(getActivity(), R.string.delete_account_instrcutions, Toast.LENGTH_LONG).show();
                                                            String firbeaseToken = Utility.getFirbeaseToken(getActivity());
                                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                                            intent.setData(Uri.parse("https://browser.vendor.example//login#idToken=" + firbeaseToken));
                                                            startActivity(intent);
                                                            getActivity().finish();
                                                            clearAppData();
                                                        }
                                                );
                                        builder.create().show();
                                    }
                            )
                            .create()
                            .show();
                }
            } else {
                try {
                    // getConstructor finds only a public no-argument constructor; a class without
                    // one throws, and the inner catch logs it.
                    Constructor<?> constructor = model.fragmentClass.getConstructor();
                    Fragment fragment = (Fragment) constructor.newInstance();
                    fragment.setArguments(model.arguments);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    // The four animations are enter, exit, pop-enter and pop-exit, so pressing
                    // back slides the other way.
                    if (animate) {
                        transaction
                                .setCustomAnimations(R.anim.fragment_slide_left_enter,
                                        R.anim.fragment_slide_left_exit,
                                        R.anim.fragment_slide_right_enter,
                                        R.anim.fragment_slide_right_exit);
                    }

                    // A zero id is replaced once and kept in the field for later taps.
                    if (contentId == 0)
                        contentId = R.id.settings_v2_content;
                    // Adding to the back stack lets back return to this navigator rather than
                    // leaving the screen.
                    transaction.replace(contentId,
                            fragment).addToBackStack(null).commit();
                } catch (Exception e) {
                    Utility.logErrorMsg("navigateToModel", TAG, e, true);
                }

            }
        } catch(Exception e) {
            Utility.logErrorMsg("navigateToModel", TAG, e, true);
        }
    }

    /**
     * Shows the stored email, or the link-account prompt when none is stored.
     */
    private void setEmailAddress() {
        if (!Utility.getKPSBEmail(getActivity()).equalsIgnoreCase("")) {
            emailAddress.setText(Utility.getKPSBEmail(getActivity()));
        } else {
            emailAddress.setText(this.getResources().getString(R.string.link_account));
        }
    }

    /**
     * Signs out first so the flow starts with no signed-in user; failures are only logged. The
     * result is handled in onActivityResult when it carries REQUEST_SINGLE_SIGN_ON.
     */
    private void showKPSBPasswordPrompt() {
        try {
            SingleSignOn.signOut(getActivity());
            Utility.startSingleSignOn(getActivity());
        } catch (Exception e) {
            Utility.logMsg(e.toString(), TAG);
        }
    }

    @Override
    public void modelClicked(final NavigatorModel model) {
        navigateToModel(model, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the single sign-on result is handled here.
        if (requestCode == Utility.REQUEST_SINGLE_SIGN_ON) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // A null data intent throws here, and the catch below logs it.
                    FirebaseUser pickedUser = data.getParcelableExtra("user");
                    // A stored email that differs from the picked user's value (trimmed, in any
                    // case) is rejected. In that case the user is signed out and nothing
                    // is saved.
                    if (pickedUser != null && pickedUser.getEmail() != null) {
                        String oldEmail = Utility.getKPSBEmail(getActivity());
                        // For example, a stored value that differs from the picked email only in
                        // case or surrounding spaces still matches and is accepted.
                        if (oldEmail != null && !oldEmail.trim().isEmpty()
                                && !oldEmail.trim().equalsIgnoreCase(pickedUser.getEmail().trim())) {
                            SingleSignOn.signOut(getActivity());
                            Toast.makeText(getActivity(), getString(R.string.incorrect_email, oldEmail), Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Reached when no email was stored or the emails match; the email is saved
                        // before the login success handling runs.
                        Utility.setKPSBEmail(getActivity(), pickedUser.getEmail());
                        Utility.handleLoginSuccess(pickedUser, getActivity());
                    }
                } catch (Exception e) {
                    Utility.logErrorMsg("Failed to compare user", TAG, e);
                }
            } else if (resultCode == 2) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), ForgotPasswordActivity.class);
                startActivity(intent);
            } else if (resultCode != Activity.RESULT_CANCELED) {
                // Any other code that is not a cancel shows the incorrect PIN message.
                Toast.makeText(getActivity(), R.string.incorrect_pin, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Tapping the email label only starts sign-in when no account is linked; otherwise it does
        // nothing.
        if (Utility.getKPSBEmail(getActivity()).equalsIgnoreCase("")) {
            showKPSBPasswordPrompt();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Keeps the instance across configuration changes, so fields such as the cleared
            // navigateToModel survive rotation.
            setRetainInstance(true);
            // Missing arguments throw and are logged, leaving the defaults: contentId 0 and
            // navigateToModel 0, which opens the first model on resume.
            navigatorModels = (ArrayList<NavigatorModel>) getArguments()
                    .getSerializable("models");
            contentId = getArguments().getInt("contentId");
            navigateToModel = getArguments().getInt("navigateToModel");
        } catch (Exception e) {
            Utility.logErrorMsg("onCreate", TAG, e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.navigator_fragment, container, false);
        emailAddress = (TextView) v.findViewById(R.id.email_address);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.settings_grid);
        // Starts with one column until the real width is known.
        gridLayoutManager = new GridLayoutManager(getActivity(), 1);
        mRecyclerView.setLayoutManager(gridLayoutManager);

        emailAddress.setOnClickListener(this);

        final float columnWidth = getActivity().getResources().getDimension(R.dimen.settings_v2_column_width);

        // Runs on each layout pass until the grid has a width, then sets the column count, builds
        // the adapter and removes itself so this happens only once.
        container.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int gridWidth = mRecyclerView.getWidth();
                        if (gridWidth <= 0) {
                            return;
                        }
                        // The division truncates. For example, a 1080 px grid with 320 px columns
                        // gives 3 columns, and a grid narrower than one column still gets 1.
                        int columnCount = Math.max(1, (int) (gridWidth / columnWidth));
                        gridLayoutManager.setSpanCount(columnCount);
                        // The adapter is built only after the span count is set.
                        NavigatorFragment.this.initAdapter();
                        container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position,
                            long id) {
        // Converts a position that counts headers into a plain list position before the model is
        // read.
        position = mSectionedAdapter.sectionedPositionToPosition(position);
        NavigatorModel navigatorModel = (NavigatorModel) adapterView.getItemAtPosition(position);
        navigateToModel(navigatorModel, animateFragmentChanges);
    }

    @Override
    public void onResume() {
        super.onResume();
        setEmailAddress();
        if (navigatorModels == null) {
            return;
        }

        if (navigatorModels.size() == 0) {
            return;
        }
        // inflateImmediately takes precedence over navigateToModel, and both open without
        // animation.
        if (this.inflateImmediately) {
            this.inflateImmediately = false;
            this.navigateToModel(navigatorModels.get(0), false);
        } else if (this.navigateToModel > -1) {
            // For example, navigateToModel = 2 opens the third model. The field is then set to -1
            // so later resumes do not reopen it.
            for (NavigatorModel model : navigatorModels) {
                if (navigatorModels.indexOf(model) == this.navigateToModel)
                    this.navigateToModel(model, false);
            }
            this.navigateToModel = -1;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        try {
            // Drop trailing placeholder (Void) models before the state is saved
            if (navigatorModels != null && navigatorModels.size() != 0) {
                for (int i = navigatorModels.size() - 1; i > 0; i--) {
                    NavigatorModel model = navigatorModels.get(navigatorModels.size() - 1);
                    if (model.fragmentClass == null || !model.fragmentClass.equals(Void.class))
                        break;
                    if (model.fragmentClass.equals(Void.class)) {
                        navigatorModels.remove(model);
                    }
                }
            }
            super.onSaveInstanceState(savedInstanceState);
        } catch (Exception e) {
            Utility.logErrorMsg("onSaveInstanceState", TAG, e);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // On large and extra-large devices onScroll is not forwarded, but scroll state changes are
        // still forwarded.
        if (Utility.isDeviceLargeOrXLarge(getActivity()))
            return;
        if (getActivity() instanceof OnScrollListener) {
            ((OnScrollListener) getActivity()).onScroll(view, firstVisibleItem,
                    visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (getActivity() instanceof OnScrollListener) {
            ((OnScrollListener) getActivity())
                    .onScrollStateChanged(view, scrollState);
        }
    }

    /**
     * Only onItemClick reads this flag; modelClicked always animates.
     */
    public void setAnimateFragmentChanges(boolean animateFragmentChanges) {
        this.animateFragmentChanges = animateFragmentChanges;
    }

    /**
     * Read once in onResume, which clears it after opening the first model.
     */
    public void setInflateImmediately(boolean inflateImmediately) {
        this.inflateImmediately = inflateImmediately;
    }

    /**
     * Two models count as the same item when their icon resource ids match; their contents are
     * compared with equals.
     */
    private static final DiffUtil.ItemCallback<NavigatorModel> CALLBACK = new DiffUtil.ItemCallback<NavigatorModel>() {
        @Override
        public boolean areContentsTheSame(NavigatorModel oldItem, NavigatorModel newItem) {
            return oldItem.equals(newItem);
        }

        @Override
        public boolean areItemsTheSame(NavigatorModel item1, NavigatorModel item2) {
            return item1.iconResourceId == item2.iconResourceId;
        }
    };

    /**
     * Renders each model as a grid row and reports taps to the listener with the model under the
     * tapped row.
     */
    class NavigatorModelAdapter extends ListAdapter<NavigatorModel, NavigatorModelAdapter.NaviatorViewWrapper>
            implements OnClickListener {

        NavigateModelClickedListener listener;

        public NavigatorModelAdapter(NavigateModelClickedListener listener) {
            super(CALLBACK);
            this.listener = listener;
        }

        @Override
        public NavigatorModel getItem(int i) {
            return super.getItem(i);
        }

        @Override
        public void onBindViewHolder(NaviatorViewWrapper wrapper, int i) {
            NavigatorModel navigatorModel = getItem(i);
            View v = wrapper.root;
            // The view id is set to the bound position on every bind, so onClick can look up the
            // model with getItem(view.getId()).
            v.setId(i);
            v.setOnClickListener(this);
            // Void models are placeholders. They show no text, no icon and no background, but they
            // still get the click listener. A real item gets the row's own background back.
            if (Void.class.equals(navigatorModel.fragmentClass)) {
                wrapper.getTitle().setText("");
                wrapper.getIcon().setImageDrawable(null);
                v.setBackgroundResource(0);
            } else {
                wrapper.getTitle().setText(navigatorModel.title);
                wrapper.getIcon().setImageResource(navigatorModel.iconResourceId);
                v.setBackground(wrapper.background);
            }
        }

        @Override
        public NaviatorViewWrapper onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.navigator_item, parent, false);
            return new NaviatorViewWrapper(view);
        }

        @Override
        public void onClick(View view) {
            // Works only because onBindViewHolder stored the position as the view id.
            listener.modelClicked(getItem(view.getId()));
        }

        /**
         * Holds the row views; the title and icon are looked up on first use and cached.
         */
        class NaviatorViewWrapper extends RecyclerView.ViewHolder {
            private View root;
            private ImageView icon;
            private TextView title;
            private View seperator;
            private final Drawable background;

            public NaviatorViewWrapper(View root) {
                super(root);
                this.root = root;
                // The background is captured before any bind, so it can be restored after a
                // placeholder bind has cleared it.
                this.background = root.getBackground();
            }

            public ImageView getIcon() {
                // The lookup runs only on the first call, and later calls reuse the cached view.
                if (icon == null) {
                    icon = (ImageView) root.findViewById(android.R.id.icon);
                }
                return icon;
            }


            public TextView getTitle() {
                // Same lazy lookup as the icon, using android.R.id.title.
                if (title == null) {
                    title = (TextView) root.findViewById(android.R.id.title);
                }

                return title;
            }
        }
    }
}
