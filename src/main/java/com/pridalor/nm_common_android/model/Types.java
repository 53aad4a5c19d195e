package com.pridalor.nm_common_android.model;

/**
 * The enumerations shared by the screens, the messages and the server replies.
 */
public class Types {
	public enum SuccessStatus { SUCCESS, FAIL, PROGRESS, UNKNOWN }

	/**
	 * The kind of progress view showing; its value travels in the msgProgressType extra.
	 */
	public enum ProgressViewType {
		PROGRESS_NONE, PROGRESS_UNKNOWN, PROGRESS_RETRY1, PROGRESS_RETRY2;

		public int getValue() {
			return ordinal();
		}

		/**
		 * An unknown value gives PROGRESS_UNKNOWN.
		 */
		public static ProgressViewType of(int value) {
			for (ProgressViewType type : values()) {
				if (type.getValue() == value)
					return type;
			}
			return PROGRESS_UNKNOWN;
		}
	}

	/**
	 * The kind of page a WebPageView shows, from its webScreenType argument.
	 */
	public enum WebViewType {
		NO_TYPE;

		public static WebViewType of(int value) {
			return NO_TYPE;
		}
	}

	/**
	 * Indexed by the Status number of an alert in the server's replies.
	 */
	public enum AlertStatusType { UNREAD, READ, DELETED }

	public enum AlertFilterType { NEW_AND_READ, NEW, DELETED }
}
