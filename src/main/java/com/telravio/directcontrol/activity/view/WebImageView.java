package com.telravio.directcontrol.activity.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class WebImageView extends ImageView {

    /**
     * Loads can finish out of order. Only a non-null bitmap for the latest requested URL is shown,
     * so a late earlier load never replaces a newer image.
     */
    private WebImageManager.ImageLoadCallback loadCallback = new WebImageManager.ImageLoadCallback() {
        @Override
        public void onImageLoaded(String imageUrl, Bitmap bitmap) {
            String current = peekIconUrl(WebImageView.this);
            if (current.equals(imageUrl) && bitmap != null) {
                setImageBitmap(bitmap);
            }
        }
    };

    private String iconUrl;

    public WebImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private static String peekIconUrl(WebImageView webImageView) {
        return webImageView.iconUrl;
    }

    /**
     * Load image from url.
     * @param url remote url
     * @param forceRefresh force refresh flag passed on to the image manager
     */
    public void loadImage(String url, boolean forceRefresh) {
        // Clears the old image before storing the new URL, so nothing stale shows while loading.
        setImageBitmap(null);
        iconUrl = url;
        WebImageManager.getInstance().load(iconUrl, loadCallback, forceRefresh);
    }

    public void loadImageWithPlaceholder(String url, boolean forceRefresh, int placeHolderId) {
        // The placeholder stays if the load delivers a null bitmap.
        setImageResource(placeHolderId);
        iconUrl = url;
        WebImageManager.getInstance().load(url, loadCallback, forceRefresh);
    }

    public String getIconUrl() {
        return this.iconUrl;
    }

    /**
     * set url for webimageview
     * Calling this will load this url without forcing a refresh, and display it
     * @param url remote url
     */
    public void setData(String url) {
        loadImage(url, false);
    }

}
