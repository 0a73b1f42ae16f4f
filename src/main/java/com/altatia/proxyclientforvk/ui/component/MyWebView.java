package com.altatia.proxyclientforvk.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.altatia.proxyclientforvk.ui.component.inner.MyChromeClient;
import com.altatia.proxyclientforvk.util.PreferenceHelper;

/**
 * The main WebView: tells its listener when the page asks to download a VK document, and knows
 * whether the current touch scrolls the page.
 */
public class MyWebView extends WebView {
    private static final String DESKTOP_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/60.0.3112.113 Safari/537.36";

    private OnDocDownloadRequestedListener onDocDownloadRequestedListener;
    private boolean scrolling = false;
    private float downX;
    private float downY;

    public MyWebView(Context context) {
        super(context);
        init();
    }

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        setWebChromeClient(new MyChromeClient());
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                if (onDocDownloadRequestedListener != null && url.contains("vk.com/doc"))
                    onDocDownloadRequestedListener.onDocDownloadRequested(url);
            }
        });
    }

    /**
     * With true the agent follows the «Онлайн как» setting: 1 sends a desktop browser's agent,
     * 0 the WebView's own (phone) one. With false it is always the WebView's own.
     */
    public void setUseDynamicUserAgent(boolean useDynamicUserAgent) {
        getSettings().setUserAgentString(useDynamicUserAgent && PreferenceHelper.getInstance().getDisplayVariant() == 1 ? DESKTOP_USER_AGENT : null);
    }

    public void updateFonts() {
        getSettings().setTextZoom(PreferenceHelper.getInstance().isIncreaseFonts() ? 130 : 100);
    }

    /**
     * True once the current or last touch moved further than a tap may.
     */
    public boolean isScrolling() {
        return scrolling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scrolling = false;
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop)
                    scrolling = true;
                break;
        }
        return super.onTouchEvent(event);
    }

    public void setOnDocDownloadRequestedListener(OnDocDownloadRequestedListener onDocDownloadRequestedListener) {
        this.onDocDownloadRequestedListener = onDocDownloadRequestedListener;
    }

    public interface OnDocDownloadRequestedListener {
        void onDocDownloadRequested(String url);
    }
}
