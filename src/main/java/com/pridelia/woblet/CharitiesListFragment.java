package com.pridelia.woblet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The charities page. No charities are served yet, so it says so.
 */
public class CharitiesListFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView text = (TextView) inflater.inflate(R.layout.empty_page, container, false);
		text.setText(R.string.noCharities);
		return text;
	}
}
