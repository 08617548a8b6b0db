/*
 * Binds the NavigatorModel list to dashboard rows and reuses recycled views through a ViewWrapper
 * stored in each row's tag. The wrapper looks up its child views lazily and holds the model last
 * bound to the row, which is how a click handler recovers the tapped model from the view.
 */
package com.dalnolor.kpsbcontrolpanel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

class NavigatorModelAdapter extends ArrayAdapter<NavigatorModel> {

	private Context context;  
    private List<NavigatorModel> items; 


	public NavigatorModelAdapter(Context context, List<NavigatorModel> items) {
		// Resource ids 0 are passed because getView inflates its own layout; the same list is kept
		// in items for getItem.
		super(context, 0, 0, items);
		this.context = context;
		this.items = items;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return (position >= 0) ? true : false;
	}
	
	@Override
	public NavigatorModel getItem(int position) {
		return this.items.get(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NavigatorModel navigatorModel = getItem(position);

		View cellLayout = convertView;
		ViewWrapper wrapper;
		
		if (convertView == null) {
			
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			cellLayout = inflater.inflate(R.layout.dashboard_login_item,
					parent, false);

			wrapper = new ViewWrapper(cellLayout);
			cellLayout.setTag(wrapper);
		} else {
			wrapper = (ViewWrapper) cellLayout.getTag();
		}

		// The model is overwritten on every bind, so a recycled view's tag always points at the
		// row it currently shows.
		wrapper.model = navigatorModel;

		wrapper.getTitle().setText(navigatorModel.title);
		wrapper.getIcon().setImageResource(navigatorModel.iconResourceId);
		return cellLayout;
	}
	
	public class ViewWrapper {

		private View root;

		private TextView title;
		private TextView summary;
		private ImageView icon;
		NavigatorModel model;
		public ViewWrapper(View base) {
			this.root = base;
		}

		public TextView getTitle() {
			// Each child view is looked up once per wrapper and cached, so later binds of a
			// recycled row skip findViewById.
			if (title == null) {
				title = (TextView) root.findViewById(android.R.id.title);
			}
			return title;
		}
		
		public TextView getSummary() {
			if (summary == null) {
				summary = (TextView) root.findViewById(android.R.id.summary);
			}
			return summary;
		}
		
		public ImageView getIcon() {
			if (icon == null) {
				icon = (ImageView) root.findViewById(android.R.id.icon);
			}
			return icon;
		}
		
	}

}
