/*
 * Stand-in for the novoda image loader's ImageTag, which no registry serves: what an ImageView
 * asks its loader for.
 */
package com.novoda.imageloader.core.model;

public class ImageTag {
	private final String url;
	private final int loadingResourceId;
	private final int notFoundResourceId;
	private final int width;
	private final int height;

	public ImageTag(String url, int loadingResourceId, int notFoundResourceId, int width, int height) {
		this.url = url;
		this.loadingResourceId = loadingResourceId;
		this.notFoundResourceId = notFoundResourceId;
		this.width = width;
		this.height = height;
	}

	public String getUrl() {
		return url;
	}

	public int getLoadingResourceId() {
		return loadingResourceId;
	}

	public int getNotFoundResourceId() {
		return notFoundResourceId;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
