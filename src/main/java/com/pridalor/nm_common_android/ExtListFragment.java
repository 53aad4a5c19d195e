package com.pridalor.nm_common_android;

import android.support.v4.app.ListFragment;

/**
 * Base of the app's list screens, whose layouts hold the list as @android:id/list.
 */
public class ExtListFragment extends ListFragment {
}
