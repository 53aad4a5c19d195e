/*
 * Stand-in for the novoda image loader's ImageManager, which no registry serves; written from this
 * app's callers. Loading is handed on to Picasso.
 */
package com.novoda.imageloader.core;

import android.content.Context;
import android.widget.ImageView;

import com.novoda.imageloader.core.model.ImageTag;
import com.squareup.picasso.Picasso;

public class ImageManager {
	private final Context context;

	/**
	 * The settings change nothing here: Picasso manages its own connections.
	 */
	public ImageManager(Context context, LoaderSettings settings) {
		this.context = context.getApplicationContext();
	}

	public Loader getLoader() {
		return new Loader();
	}

	public class Loader {
		/**
		 * Loads the image that the view's ImageTag names into the view: the loading image until
		 * it is there, the not-found image when it has no address or fails.
		 */
		public void load(ImageView view) {
			ImageTag tag = (ImageTag) view.getTag();
			if (tag.getUrl() == null || tag.getUrl().length() == 0) {
				view.setImageResource(tag.getNotFoundResourceId());
				return;
			}
			Picasso.with(context).load(tag.getUrl()).placeholder(tag.getLoadingResourceId())
					.error(tag.getNotFoundResourceId()).resize(tag.getWidth(), tag.getHeight()).into(view);
		}
	}
}
