/*
 * Shows the entries of a string-array resource as a checkbox list inside a container, and reports
 * the chosen position to a ChoiceListener. The constructor inflates the layout and adds it to the
 * container at once. show and dismiss animate it in and out, and dismiss and delete remove it and
 * null the view. The view is built only in the constructor, so show and dismiss need an instance
 * that has not yet been removed. A listener must be set before any row or checkbox is clicked.
 */
package com.peltazo.blackbox.ui.choice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qualavik.appframework.animation.ViewAnimations;
import com.facebook.FacebookSdk;
import com.peltazo.blackbox.R;

public class ChoiceDialog implements AdapterView.OnItemClickListener {
	public interface ChoiceListener {
		public abstract void onClick(int position);
	}
	FrameLayout container;
	View view;
	Context context;
	ChoiceListener listener;
	int choicesRes;
	/**
	 * The checked position, read by the adapter on each bind and changed by checkbox clicks.
	 */
	int selected;

	public ChoiceDialog(Context context, FrameLayout container, int choicesRes, int selected) {
		this.context = context;
		this.container = container;
		this.choicesRes = choicesRes;
		this.selected = selected;

		attachView();
	}

	private void attachView() {
		buildView();
		container.addView(view);
	}

	private void buildView() {
		LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = factory.inflate(R.layout.custom_list_dialog, null, false);

		ListView listView = (ListView) view.findViewById(R.id.custom_listview);
		String[] choices = context.getResources().getStringArray(choicesRes);
		ChoiceAdapter adapter = new ChoiceAdapter(context, choices);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	/**
	 * Removes the view at once with no animation. A second call does nothing, because view is null
	 * by then.
	 */
	public void delete() {
		if (view != null) {
			view.setVisibility(View.GONE);
			view.clearAnimation();
			container.removeView(view);
			view = null;
		}
	}

	public void dismiss() {
		// The view is removed only when the slide-down animation ends.
		Animation animation = AnimationUtils.loadAnimation(FacebookSdk.getApplicationContext(), R.anim.slide_down_invisible);
		animation.setAnimationListener(new ViewAnimations.AnimationEndListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				if (view != null) {
					view.setVisibility(View.GONE);
					view.clearAnimation();
					container.removeView(view);
					view = null;
				}
			}
		});
		view.startAnimation(animation);
	}

	public boolean getVisible() {
		return view != null && view.getVisibility() == View.VISIBLE;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		listener.onClick(position);
	}

	public void setItemClickListener(ChoiceListener listener) {
		this.listener = listener;
	}

	public void show() {
		Animation animation = AnimationUtils.loadAnimation(FacebookSdk.getApplicationContext(), R.anim.slide_up_visible);
		view.startAnimation(animation);
		view.setVisibility(View.VISIBLE);
	}

	public class ChoiceAdapter extends ArrayAdapter<String> implements View.OnClickListener {
		public ChoiceAdapter(Context context, String[] choices) {
			super(context, R.layout.custom_choice, choices);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Get the data item for this position
			String desc = getItem(position);
			// Check if an existing view is being reused, otherwise inflate the view
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.custom_choice, parent, false);
			}

			// Lookup view for data population
			TextView tvDesc = (TextView) convertView.findViewById(R.id.tv_dialog_desc);
			CheckBox cbDesc = (CheckBox) convertView.findViewById(R.id.cb_dialog);
			// Populate the data into the template view using the data object
			tvDesc.setText(desc);
			// The tag carries the position because convertView is recycled. For the same reason
			// the checked state is set explicitly both ways below.
			cbDesc.setTag(position);
			cbDesc.setOnClickListener(this);
			if (position == selected) {
				cbDesc.setChecked(true);
			} else {
				cbDesc.setChecked(false);
			}
			return convertView;
		}

		@Override
		public void onClick(View v) {
			// The Integer tag is unboxed to int.
			int position = (int) (v.getTag());
			selected = position;

			// The list redraws so the check mark moves before the listener runs and the dialog
			// slides away.
			notifyDataSetChanged();
			listener.onClick(position);
			dismiss();
		}

	}
}
