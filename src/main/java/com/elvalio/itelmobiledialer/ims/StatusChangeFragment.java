/*
 * Lets the user pick a presence status with radio buttons and type a status message. The set
 * button's StatusSetClickListener maps the checked button through statusForButton and stores the
 * results in the static status and statusMessage fields. The keyboard is hidden when the fragment
 * pauses.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.elvalio.mobiledialer.city_telecom.oxygen.R;

public final class StatusChangeFragment extends Fragment 
{
	/**
	 * These are static, so the last values set stay readable from other classes after the fragment
	 * is gone.
	 */
	public static String statusMessage = "";
	public static String status = "Available";
	private ViewGroup rootView = null;
	EditText statusEditText = null;
	RadioGroup statusGroup = null;
	private Button setStatusButton = null;
	
	public static Fragment newInstance() {
		return new StatusChangeFragment();
	}
	
	/**
	 * Maps a radio button id to its status word. Offline maps to "closed", and no selection (-1)
	 * or an unknown id returns "".
	 */
	static String statusForButton(int buttonId)
	{
		String value = "";
		
		switch (buttonId)
		{	
			case R.id.available:
			{
				value = "available";
				break;
			}
			
			case R.id.busy:
			{
				value = "busy";
				break;
			}
			
			case R.id.away:
			{
				value = "away";
				break;
			}
			
			case R.id.offline:
			{
				value = "closed";
				break;
			}
			
			default:
				break;
		}
		return value;
	}
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(R.layout.ims_status_change_layout, null);		
		
		statusEditText = (EditText) rootView.findViewById(R.id.status_text);
		statusGroup    = (RadioGroup) rootView.findViewById(R.id.status_group);
		setStatusButton = (Button) rootView.findViewById(R.id.set_status);
		setStatusButton.setOnClickListener(new StatusSetClickListener(this));
		return rootView;
	}
	
	@Override
	public final void onPause() {
		// statusEditText is set in onCreateView, which must have run first.
		super.onPause();
		((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow
        (statusEditText.getWindowToken(), 0);
	}
}
