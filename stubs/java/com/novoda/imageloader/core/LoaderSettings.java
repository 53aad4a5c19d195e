/*
 * Stand-in for the novoda image loader's LoaderSettings, which no registry serves; written from
 * this app's callers.
 */
package com.novoda.imageloader.core;

import android.content.Context;

public class LoaderSettings {
	public static class SettingsBuilder {
		public SettingsBuilder withDisconnectOnEveryCall(boolean disconnectOnEveryCall) {
			return this;
		}

		public LoaderSettings build(Context context) {
			return new LoaderSettings();
		}
	}
}
