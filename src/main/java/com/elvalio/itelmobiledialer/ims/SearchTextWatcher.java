/*
 * Passes the search box's whole text to HistoryFragment.applyFilter after every edit. The two
 * earlier callbacks do nothing, so the filter always gets the finished text, including "" once the
 * box is cleared.
 */
package com.elvalio.itelmobiledialer.ims;

import android.text.Editable;
import android.text.TextWatcher;

final class SearchTextWatcher implements TextWatcher {

	final HistoryFragment fragment;

	SearchTextWatcher(HistoryFragment frag) {
		this.fragment = frag;
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public final void afterTextChanged(Editable s) {
		fragment.applyFilter(s.toString());
	}
}
