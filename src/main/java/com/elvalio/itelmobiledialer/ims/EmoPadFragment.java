/*
 * Fragment that shows the emoticon pad as a grid, with as many columns as fit the screen width,
 * backed by EmoPadAdapter over TextFormatter.emoticons. onAttach requires the host activity to
 * implement OnEmoClickListener and keeps it in emoListener.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.elvalio.itelmobiledialer.util.TextFormatter;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

public final class EmoPadFragment extends Fragment {

	private GridView emoGrid;

	OnEmoClickListener emoListener;
	
	public EmoPadFragment() {
		
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_emo_pad, container, false);
		emoGrid = (GridView) view.findViewById(R.id.emo_pad_grid);
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		int width;
		// Display.getSize exists from HONEYCOMB_MR2; older releases fall back to getWidth.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			width = size.x;
		} else {
			width = display.getWidth(); // deprecated
		}
		float imageWidthInDp = 50;
		float imageWidthInPx = imageWidthInDp * getResources().getDisplayMetrics().density;
		// Each cell is 50dp converted to pixels, and the division truncates: a 1080px width at
		// density 3 gives 150px cells and 7 columns.
		int numCols = (int) (width / imageWidthInPx);
		emoGrid.setNumColumns(numCols);
		emoGrid.setAdapter(new EmoPadAdapter(this, TextFormatter.emoticons));
		return view;
	}


	@Override
	public final void onStart() {
		super.onStart();
	}

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host without the interface fails at attach time, with the exception rethrown carrying
		// a message that names the activity.
		try {
			emoListener = (OnEmoClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnEmoClickListener");
		}
	}
}
