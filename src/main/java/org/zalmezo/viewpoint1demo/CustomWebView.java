/*
 * WebView subclass offering only the constructor that layout inflation calls, so it can't be built
 * from a Context alone.
 */
package org.zalmezo.viewpoint1demo;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView that the page layouts inflate.
 */
public class CustomWebView extends WebView {

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
