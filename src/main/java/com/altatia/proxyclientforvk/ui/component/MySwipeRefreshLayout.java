package com.altatia.proxyclientforvk.ui.component;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

import com.altatia.proxyclientforvk.R;

/**
 * Pull-to-refresh over the page's WebView: a pull refreshes only when the page is at its top.
 */
public class MySwipeRefreshLayout extends SwipeRefreshLayout {

    public MySwipeRefreshLayout(Context context) {
        super(context);
    }

    public MySwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canChildScrollUp() {
        View webView = findViewById(R.id.webView);
        return webView != null ? webView.getScrollY() > 0 : super.canChildScrollUp();
    }
}
