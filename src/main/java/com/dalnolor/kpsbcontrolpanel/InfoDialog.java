/*
 * A full-screen dialog fragment that shows a title, a text and one button that closes it.
 * newInstance stores the two strings in fields. onCreateDialog inflates the layout, fills the
 * views and keeps the root view. onActivityCreated clears the window's own animation and plays a
 * slide-up animation on that root view instead.
 */
package com.dalnolor.kpsbcontrolpanel;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

public class InfoDialog extends DialogFragment implements OnClickListener{

	private String title;
	private String content;
	private View rootDialogView;
	public static InfoDialog newInstance(String title,String content) {
		InfoDialog infoDialog = new InfoDialog();
		infoDialog.title=title;
		infoDialog.content=content;
	return infoDialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Remove the animation.
		getDialog().getWindow().getAttributes().windowAnimations = 0;

		// rootDialogView is assigned in onCreateDialog, which the fragment runs before
		// onActivityCreated, so it is set by this point.
		rootDialogView.startAnimation(AnimationUtils.loadAnimation(getActivity(),  R.anim.dialog_slide_up));
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		LayoutInflater factory = getActivity().getLayoutInflater();
		// The layout is inflated with no parent because a plain Dialog, not a container view,
		// receives it through setContentView.
		rootDialogView = factory.inflate(R.layout.show_info_dialog_fragment, null,false);
		TextView titleView = (TextView) rootDialogView.findViewById(android.R.id.title);
		TextView inforView = (TextView) rootDialogView.findViewById(android.R.id.text1);
		View button = rootDialogView.findViewById(android.R.id.button1);
		button.setOnClickListener(this);

		titleView.setText(title);
		inforView.setText(content);
		Dialog dialog = new Dialog(getActivity());
		// FEATURE_NO_TITLE must be requested before setContentView, because the layout supplies
		// its own title view.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(rootDialogView);

		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x30000000));
		// MATCH_PARENT in both directions stretches the dialog window over the whole screen.
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		return dialog;
	}

	@Override
	public void onClick(View v) {
				// The button is the only view registered with this listener, so a click on it
				// closes the dialog.
				dismiss();
	}
	}
