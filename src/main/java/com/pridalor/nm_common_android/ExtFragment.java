package com.pridalor.nm_common_android;

import android.support.v4.app.Fragment;

/**
 * Base of the app's screens. A screen that must close while the app is hidden sets pendingPop, and
 * it is popped off the back stack when it is shown again.
 */
public class ExtFragment extends Fragment {
	protected boolean pendingPop = false;

	@Override
	public void onResume() {
		super.onResume();
		if (pendingPop) {
			pendingPop = false;
			getActivity().getSupportFragmentManager().popBackStack();
		}
	}
}
