/*
 * Builds the right-hand function menu with five entries and turns each click into a screen change
 * in the host activity. The inflated view is kept from onCreateView, and onResume looks up the
 * entries and attaches the listeners, so onCreateView must run first. A click is acted on only
 * when the activity's service holds at least one gatt. It posts the entry's index to the
 * activity's change handler, which swaps the content fragment. It then slides the menu back to the
 * content and marks the clicked entry as the single highlighted one.
 */
package com.drasanex.blue.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.drasanex.blue.R;

public class FunctionsFragment extends Fragment {
	
	/**
	 * Inflated layout kept from onCreateView, so onResume can find the entries in it.
	 */
	private View rootView;
	
	/**
	 * Host activity cast to MainActivity. The click handlers reach its service, slidingMenu and
	 * change handler through this field.
	 */
	private MainActivity context;
	
	/**
	 * Entry views, looked up again on each onResume.
	 */
	private View menu_color;
	private View menu_timer;
	private View menu_colorflow;
	/**
	 * menu_music is bound to the id menu_music1, and menu_music1 is bound to menu_music2.
	 */
	private View menu_music;
	private View menu_music1;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.right_menu, null);
		// The cast throws ClassCastException if any activity other than MainActivity hosts this
		// fragment.
		context = (MainActivity) this.getActivity();
		rootView = root;
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}
	@Override
	public void onResume() {
		super.onResume();
		
		// The lookups and listeners run again on every resume, and each setOnClickListener
		// replaces the listener set by the previous resume.
		menu_color = rootView.findViewById(R.id.menu_color);
		menu_timer = rootView.findViewById(R.id.menu_timer);
		menu_colorflow = rootView.findViewById(R.id.menu_colorflow);
		menu_music = rootView.findViewById(R.id.menu_music1);
		menu_music1 = rootView.findViewById(R.id.menu_music2);
		
		// Each resume repaints the color, timer and colorflow entries with bg_black1, which clears
		// a highlight left by an earlier click on them.
		menu_color.setBackgroundColor(getActivity().getResources().getColor(R.color.bg_black1));
		menu_timer.setBackgroundColor(getActivity().getResources().getColor(R.color.bg_black1));
		menu_colorflow.setBackgroundColor(getActivity().getResources().getColor(R.color.bg_black1));
		
		menu_color.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks are ignored until the service holds at least one gatt. FRAGMENT_CONTROL
				// selects the control view.
				if(context.service.gatts.size()>=1){
					// sendEmptyMessage only queues the index, so the fragment swap runs on a later
					// pass of the main looper, after this click has returned and showContent has
					// started closing the menu.
					context.getChangeHandler().sendEmptyMessage(MainActivity.FRAGMENT_CONTROL);
					context.slidingMenu.showContent();
					// Highlight scheme: the clicked entry gets the solid bg_black2 colour and the
					// other four get the btn_bg drawable, so exactly one entry looks selected
					// after any accepted click.
					menu_color.setBackgroundColor(getActivity().getResources().getColor(R.color.bg_black2));
					menu_timer.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg));
					menu_colorflow.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg));
					menu_music.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg));
					menu_music1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg));
				}
			}
		});
		// Same pattern as the color entry, with the timer entry highlighted.
		menu_timer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(context.service.gatts.size()>=1){
					// FRAGMENT_DELAY selects the delay (timer) view.
					context.getChangeHandler().sendEmptyMessage(MainActivity.FRAGMENT_DELAY);
					context.slidingMenu.showContent();
					menu_color.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg));
					menu_timer.setBackgroundColor(getActivity().getResources().getColor(R.color.bg_black2));
					menu_colorflow.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg));
					menu_music.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg));
					menu_music1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg));
				}
			}
		});
		// Same pattern, with the colorflow entry highlighted.
		menu_colorflow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if(context.service.gatts.size()>=1){
					// FRAGMENT_COLORFLOW selects the color flow view.
					context.getChangeHandler().sendEmptyMessage(MainActivity.FRAGMENT_COLORFLOW);
					context.slidingMenu.showContent();
					menu_color.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg));
					menu_timer.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg));
					menu_colorflow.setBackgroundColor(getActivity().getResources().getColor(R.color.bg_black2));
					menu_music.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg));
					menu_music1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg));
				}
			}
		});
		// Same pattern, with the first music entry highlighted.
		menu_music.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(context.service.gatts.size()>=1){
					// FRAGMENT_MUSIC selects the music view.
					context.getChangeHandler().sendEmptyMessage(MainActivity.FRAGMENT_MUSIC);
					context.slidingMenu.showContent();
					menu_color.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg));
					menu_timer.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg));
					menu_colorflow.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg));
					menu_music.setBackgroundColor(getResources().getColor(R.color.bg_black2));
					menu_music1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg));
				}
			}
		});
		// Same pattern, with the second music entry highlighted.
		menu_music1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(context.service.gatts.size()>=1){
					// FRAGMENT_MUSIC1 selects the second music view.
					context.getChangeHandler().sendEmptyMessage(MainActivity.FRAGMENT_MUSIC1);
					context.slidingMenu.showContent();
					menu_color.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg));
					menu_timer.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg));
					menu_colorflow.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg));
					menu_music.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg));
					menu_music1.setBackgroundColor(getActivity().getResources().getColor(R.color.bg_black2));
				}
			}
		});
	}

}
