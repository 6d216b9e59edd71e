/*
 * Shows the office list already filtered by the saved search pattern: it skips the search setup
 * and applies that pattern to the adapter after each load.
 */
package ru.galleza.application.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class ViewOfficesByDistanceSearchResulsFragment extends ViewOfficesByDistanceFragment {

	@Override
	protected void initSearch() {}

	@Override
	protected void doInitFilteringState() {
		if (adapter != null) {
			adapter.getFilter().filter(fragmentData.getSearchPattern());
		}
		super.doInitFilteringState();
	}

	public static Fragment instance(Bundle args) {
		Fragment fragment = new ViewOfficesByDistanceSearchResulsFragment();
		fragment.setArguments(args);
		return fragment;
	}
}
