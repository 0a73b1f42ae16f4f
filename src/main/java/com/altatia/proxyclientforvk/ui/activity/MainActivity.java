/*
 * Shows the VK mobile site inside a WebView whose traffic goes through an HTTP proxy stored in
 * ProxyStorage, and wraps it with a side drawer, floating buttons, ads, push tags and an optional
 * PIN lock. onCreate stores a fallback proxy if none is stored and applies the proxy to the
 * WebView. It then fetches a recommended proxy and server list that may switch the proxy, and
 * calls checkAuth, which decides whether initWebView opens the OAuth page or the feed. From then
 * on the WebViewClient and WebChromeClient built in initWebView drive the flow: finished pages
 * trigger handleAuthResult, showDefaultPage and the community check, and progress updates keep
 * lastUrl current. lastUrl is what reloadPage, button visibility and logout detection read. Rx
 * results are observed on the main thread, so the shared fields (lastUrl, defaultPageShown,
 * mPhotoCount, the upload callbacks) are changed on the UI thread.
 */
package com.altatia.proxyclientforvk.ui.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.onesignal.OneSignal;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.altatia.proxyclientforvk.OnProfileLoadedListener;
import com.altatia.proxyclientforvk.ProxyClient;
import com.altatia.proxyclientforvk.R;
import com.altatia.proxyclientforvk.model.AuthResult;
import com.altatia.proxyclientforvk.model.BlockedUser;
import com.altatia.proxyclientforvk.model.CurrentVersionResponse;
import com.altatia.proxyclientforvk.model.Doc;
import com.altatia.proxyclientforvk.model.GroupMemberResponse;
import com.altatia.proxyclientforvk.model.Profile;
import com.altatia.proxyclientforvk.model.ProxyStorage;
import com.altatia.proxyclientforvk.model.RecommendedProxyResponse;
import com.altatia.proxyclientforvk.model.ResponseArrayWrapper;
import com.altatia.proxyclientforvk.model.Server;
import com.altatia.proxyclientforvk.model.TagsInfo;
import com.altatia.proxyclientforvk.network.WebService;
import com.altatia.proxyclientforvk.ui.ChatDialog;
import com.altatia.proxyclientforvk.ui.PinCodeDialog;
import com.altatia.proxyclientforvk.ui.component.AnotapAdsLayout;
import com.altatia.proxyclientforvk.ui.component.MovableFloatingActionButton;
import com.altatia.proxyclientforvk.ui.component.MySwipeRefreshLayout;
import com.altatia.proxyclientforvk.ui.component.MyWebView;
import com.altatia.proxyclientforvk.ui.component.PinView;
import com.altatia.proxyclientforvk.util.Animations;
import com.altatia.proxyclientforvk.util.AppUtil;
import com.altatia.proxyclientforvk.util.AuthInfo;
import com.altatia.proxyclientforvk.util.PreferenceHelper;
import com.altatia.proxyclientforvk.util.ProxyUtil;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class MainActivity extends BaseActivity
        implements
        View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener,
        NavigationView.OnNavigationItemSelectedListener,
        MyWebView.OnDocDownloadRequestedListener {

    /**
     * Request code for SupportActivity; onActivityResult acts on it only when the result is
     * RESULT_OK.
     */
    private static final int RESULT_SUPPORT = 861;

    /**
     * Limit for counted timeout errors in handleError. loadAttempts climbs from 0 to 10 over the
     * first ten qualifying timeouts, and the eleventh one shows the contact dialog and resets the
     * count to 0.
     */
    private static final int MAX_ATTEMPTS = 10;

    /**
     * Set while the contact dialog is open so a burst of load errors cannot stack several copies;
     * both dialog buttons clear it.
     */
    private boolean contactDialogShowing = false;
    /**
     * Qualifying timeout counter for handleError, compared against MAX_ATTEMPTS.
     */
    private int loadAttempts = 0;
    /**
     * Last real page URL. It is set by onProgressChanged, which skips the local loading and error
     * pages, and by onPageStarted for logout URLs. reloadPage, onUrlChanged,
     * updateButtonsVisibility and the voice-message button all read it.
     */
    private String lastUrl = null;
    /**
     * Time of the last contact dialog in epoch seconds; 0 means it has not been shown by this
     * instance, which lets the first one through without the 60-second gap.
     */
    private long lastShownDialog = 0;
    /**
     * Becomes true once the OAuth authorize page has finished loading; the three-second watchdog
     * in initWebView skips its retry when it is set.
     */
    private boolean authLoaded = false;

    /**
     * Counts checkAuth calls, and the error path schedules another try only while it is below 5.
     * The onCreate call makes it 1 and retries make it 2, 3, 4 and 5, so at most five profile
     * requests are made before giving up.
     */
    private int loginAttempts = 0;

    View buttonForgot;

    FloatingActionButton buttonHelp;
    MovableFloatingActionButton buttonVoiceMessage;
    MovableFloatingActionButton buttonMenu;
    AnotapAdsLayout adsLayout;

    DrawerLayout drawerLayout;
    NavigationView navigationView;

    MyWebView webView;

    /**
     * Transparent overlay above the WebView; its listeners forward touches to the page and decide
     * which taps open a photo viewer or an external browser.
     */
    ViewGroup touchInterceptor;

    MySwipeRefreshLayout swipeRefresh;

    TextView textId;
    TextView textName;
    ImageView headerBg;
    ImageView imageProfile;

    /**
     * True while the drawer tooltip chain runs and for one second after it ends; while set, drawer
     * item selection and the profile picture tap are ignored.
     */
    private boolean tooltipShowing = false;
    private boolean minimized = false;
    /**
     * Asks the next onPageFinished to clear WebView history, so that the page just loaded becomes
     * the bottom of the back stack.
     */
    private boolean clearNextLoaded = false;

    /**
     * Pending callback from the old single-file openFileChooser path; it is answered once in
     * onActivityResult and then nulled.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Pending callback from onShowFileChooser; every branch that handles it passes a result, empty
     * if nothing was picked, and then nulls it, so the WebView can offer a chooser again.
     */
    private ValueCallback<Uri[]> mUploadMessage5;
    /**
     * Both pick codes share one branch in onActivityResult. READ_WRITE and CAMERA are only used
     * for permission requests.
     */
    private final static int FILECHOOSER_RESULTCODE_PICK_CAMERA = 110;
    private final static int FILECHOOSER_RESULTCODE_PICK_STORAGE = 111;
    private final static int FILECHOOSER_RESULTCODE_CAMERA = 112;
    private final static int FILECHOOSER_RESULTCODE_READ_WRITE = 113;

    /**
     * Full-screen view handed over by the page (for example video); non-null means the WebView is
     * hidden and customViewContainer shows this view instead.
     */
    private View mCustomView;
    private WebChromeClient mWebChromeClient;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private FrameLayout customViewContainer;

    /**
     * Number of consecutive history entries whose URL contains "=photo". onBackPressed pops all of
     * them at once; for example a count of 3 means three goBack calls.
     */
    private int mPhotoCount;

    /**
     * Set on the first finished page that passes the check in onPageFinished. It stops
     * showDefaultPage from running twice, gates the PIN listener's call and is a precondition for
     * the drawer tooltips.
     */
    private boolean defaultPageShown = false;
    /**
     * Makes the welcome screen or start interstitial appear at most once per activity instance.
     */
    private boolean firstAdShown = false;
    /**
     * Cleared when the OAuth error redirect is seen and set once a default page is shown;
     * handleError retries a failed OAuth page only while it is false.
     */
    private boolean authorized = false;

    private boolean supportFaqShown = false;
    /**
     * One-time-per-instance flags for the chat and cooperation info dialogs shown from the drawer.
     */
    private boolean chatInfoShown = false;
    private boolean cooperationShown = false;

    /**
     * Compares the entered PIN with the stored one. An empty entry never matches, even when the
     * stored PIN is empty. On a match the dialog is dismissed and, if no page was shown yet,
     * showDefaultPage loads the first page. On a mismatch the dialog stays and its input is
     * cleared.
     */
    private PinView.OnPinEnteredListener onPinEnteredListener = new PinView.OnPinEnteredListener() {
        @Override
        public void onPinEntered(String pin) {
            Fragment fragment = getFragmentManager().findFragmentByTag(PinCodeDialog.class.getSimpleName());
            if (!TextUtils.isEmpty(pin) && pin.equals(PreferenceHelper.getInstance().getPin())) {
                Toast.makeText(MainActivity.this, R.string.pin_accepted, Toast.LENGTH_SHORT).show();
                if (fragment != null)
                    ((PinCodeDialog) fragment).dismiss();
                if (!defaultPageShown)
                    showDefaultPage();
            } else {
                Toast.makeText(MainActivity.this, R.string.pin_wrong, Toast.LENGTH_SHORT).show();
                if (fragment != null)
                    ((PinCodeDialog) fragment).clearPin();
            }
        }
    };

    /**
     * Receives a profile from any caller thread and hops to the main thread before touching views.
     * It stores the profile in AuthInfo, loads the avatar and name into the drawer header, and
     * makes the avatar open the user's own page. It then calls sendTags, which only sends once a
     * profile is stored.
     */
    private OnProfileLoadedListener onProfileLoadedListener = new OnProfileLoadedListener() {
        @Override
        public void onProfileLoaded(final Profile profile) {
            Observable.just(profile).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Profile>() {
                @Override
                public void call(Profile profile) {
                    AuthInfo.getInstance().setProfile(profile);
                    Picasso.with(MainActivity.this).load(profile.getPhoto()).into(imageProfile);
                    // The click handler is replaced on every profile load; it reads the id from
                    // AuthInfo at click time, not from this profile, and does nothing while
                    // tooltips are showing.
                    imageProfile.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!tooltipShowing) {
                                drawerLayout.closeDrawer(GravityCompat.END);
                                webView.loadUrl("https://m.vk.com/id" + AuthInfo.getInstance().getId());
                            }
                        }
                    });
                    textName.setText(profile.getName());

                    sendTags();
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    throwable.printStackTrace();
                }
            });
        }
    };

    /**
     * Startup order matters here. The proxy is stored and applied before any page loads, the
     * launch counter is bumped before later code reads it, and checkAuth builds the WebView
     * clients before checkPin puts the PIN dialog on top.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // load ads as app starts
        ProxyClient.getInstance().safeLoadNextAd();

        ProxyClient.getInstance().updateAdsConfig();

        prepareDrawer();

        loginAttempts = 0;

        boolean forceSetProxy = false;

        // With no stored host, a fallback proxy is written and forceSetProxy is raised, so
        // loadRecommendedProxy adopts the server's recommendation without asking the user.
        if (ProxyStorage.getProxyHost(this) == null) {
            if (AppUtil.isVipBuild()) {
                ProxyStorage.setProxyHost(this, "203.0.113.10");
                ProxyStorage.setProxyPort(this, 8080);
                ProxyStorage.setProxyCountry(this, "Russia");
            } else {
                ProxyStorage.setProxyHost(this, "203.0.113.10");
                ProxyStorage.setProxyPort(this, 8080);
                ProxyStorage.setProxyCountry(this, "Russia");
            }
            forceSetProxy = true;
        }

        adsLayout = findViewById(R.id.adsLayout);

        webView = findViewById(R.id.webView);

        // Clearing history at start keeps back navigation from leaving the fresh session.
        webView.clearHistory();
        webView.setUseDynamicUserAgent(true);

        swipeRefresh = findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(this);
        // The spinner stays on until the first onPageFinished turns it off.
        swipeRefresh.setRefreshing(true);

        // The proxy is applied before initWebView issues the first load, so that request already
        // goes through it.
        ProxyUtil.setProxy(webView, ProxyStorage.getProxyHost(this), ProxyStorage.getProxyPort(this));

        buttonHelp = findViewById(R.id.buttonHelp);
        buttonHelp.setOnClickListener(this);
        buttonForgot = findViewById(R.id.buttonForgot);
        buttonForgot.setOnClickListener(this);

        webView.setOnDocDownloadRequestedListener(this);

        touchInterceptor = findViewById(R.id.touchInterceptor);
        // The touch is passed on to the WebView so the page scrolls and taps as usual. Returning
        // false leaves the overlay's click listener free to run.
        touchInterceptor.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                webView.onTouchEvent(event);
                return false;
            }
        });
        touchInterceptor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hit test describes the last element the page saw touched, so a tap during
                // scrolling is ignored rather than treated as a link tap.
                if (webView != null && !webView.isScrolling()) {
                    WebView.HitTestResult hr = webView.getHitTestResult();
                    if (hr != null && hr.getExtra() != null) {
                        // A direct link to a JPEG on the photo host opens PhotoActivity instead of
                        // the WebView photo page.
                        if (hr.getExtra().contains("pp.userapi.com") && hr.getExtra().endsWith("jpg") && hr.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                            Intent intent = new Intent(getApplicationContext(), PhotoActivity.class);
                            intent.putExtra("extraUrl", hr.getExtra());
                            startActivity(intent);
                        } else if (hr.getExtra().contains("/away.php") || (!hr.getExtra().contains("vk.com") && hr.getType() != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE && !hr.getExtra().contains("userapi.com") && hr.getType() != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
                            Log.i("web", "getExtra = " + hr.getExtra() + "\t\t Type=" + hr.getType());
                            OpenUrlActivity.openUrl(MainActivity.this, hr.getExtra());
                        }
                    }
                }
            }
        });

        buttonVoiceMessage = findViewById(R.id.buttonVoiceMessage);
        buttonVoiceMessage.setOnClickListener(this);

        Animations.animateLayout(findViewById(R.id.animLayout));
        Animations.animateLayout(findViewById(R.id.drawerLayout));

        // Runs in the background and may later switch the proxy, reload the page or show a dialog
        // through handleProxyChange.
        loadRecommendedProxy(forceSetProxy);

        if (getIntent() != null)
            Log.e("mainactivity", "" + getIntent().getStringExtra("extraUrl"));

        // Persistent launch counter. Later reads see the incremented value, so the first launch
        // reads 1; initFirstLoad, handleProxyChange and showDefaultPage compare it with 2, 3, 10
        // and 15.
        int launches = PreferenceManager.getDefaultSharedPreferences(this).getInt("appLaunches", 0);
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("appLaunches", (launches + 1)).apply();

        Log.e("TrackVisitor", "" + !TextUtils.isEmpty(AuthInfo.getInstance().getToken()));
        trackVisitor();

        // Sends tags at once when a profile from an earlier session is already stored; otherwise
        // onProfileLoadedListener sends them later.
        sendTags();

        checkAuth();

        checkPin();

        Log.e("app launched", "" + launches);
    }

    /**
     * Dismisses any PIN dialog already attached under the same tag before adding a new one, so
     * only one is ever on screen. The check is skipped when no PIN is stored.
     */
    private void checkPin() {
        if (!TextUtils.isEmpty(PreferenceHelper.getInstance().getPin())) {
            Fragment fragment = getFragmentManager().findFragmentByTag(PinCodeDialog.class.getSimpleName());
            if (fragment != null)
                ((PinCodeDialog) fragment).dismiss();
            PinCodeDialog pinCodeDialog = new PinCodeDialog();
            pinCodeDialog.setOnPinEnteredListener(onPinEnteredListener);
            pinCodeDialog.show(getFragmentManager(), PinCodeDialog.class.getSimpleName());
        }
    }

    private void checkAuth() {
        checkAuth(true);
    }

    /**
     * With no stored token the WebView starts on the OAuth page. With a token the profile is
     * fetched first. API error code 5 clears the stored auth and opens OAuth, and any other reply
     * opens the feed directly. initWebView is false for timed retries, so a retry only refreshes
     * the profile and never rebuilds the WebView.
     */
    private void checkAuth(final boolean initWebView) {
        loginAttempts++;

        if (TextUtils.isEmpty(AuthInfo.getInstance().getToken())) {
            if (initWebView)
                initWebView(true);
        } else {
            swipeRefresh.setRefreshing(true);

            showCheckAuthDialog();

            WebService.service.loadUserProfile(AuthInfo.getInstance().getId()).
                    subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).
                    subscribe(new Action1<ResponseArrayWrapper<Profile>>() {
                        @Override
                        public void call(ResponseArrayWrapper<Profile> profileResponseArrayWrapper) {
                            // Only error code 5 clears the stored id and token; any other error
                            // still counts as logged in and opens the feed.
                            if (profileResponseArrayWrapper.getError() != null && profileResponseArrayWrapper.getError().getErrorCode() == 5) {

                                AuthInfo.getInstance().update(null, 0);

                                if (initWebView)
                                    initWebView(true);
                            } else {
                                if (initWebView)
                                    initWebView(false);
                                // The drawer id label and profile are filled only when the reply
                                // has at least one entry.
                                if (profileResponseArrayWrapper.getResponse() != null && profileResponseArrayWrapper.getResponse().size() != 0) {
                                    textId.setText("id" + AuthInfo.getInstance().getId());
                                    if (profileResponseArrayWrapper.getResponse().size() > 0)
                                        onProfileLoadedListener.onProfileLoaded(profileResponseArrayWrapper.getResponse().get(0));
                                }
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // On a network failure the OAuth page is shown, and a profile retry is
                            // scheduled in 15 seconds while loginAttempts is below 5.
                            throwable.printStackTrace();
                            if (initWebView)
                                initWebView(true);
                            if (loginAttempts < 5)
                                Observable.timer(15, TimeUnit.SECONDS).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Long>() {
                                    @Override
                                    public void call(Long aLong) {
                                        checkAuth(false);
                                    }
                                }, new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        throwable.printStackTrace();
                                    }
                                });
                        }
                    });
        }
    }

    /**
     * Fire-and-forget visit report: the body is discarded and a failure is only logged.
     */
    private void trackVisitor() {
        WebService.service.trackVisitor().
                subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<ResponseBody>() {
            @Override
            public void call(ResponseBody responseBody) {

            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                throwable.printStackTrace();
            }
        });
    }

    /**
     * Wires the floating menu button and drawer, fills the drawer header, tints two menu entries
     * and hooks the tooltip tour to the first drawer opening. It runs before the WebView exists,
     * so none of these listeners touch the page until later.
     */
    private void prepareDrawer() {
        buttonMenu = findViewById(R.id.buttonMenu);
        buttonMenu.setOnClickListener(this);

        drawerLayout = findViewById(R.id.drawerLayout);

        navigationView = findViewById(R.id.nav_view);

        navigationView.setNavigationItemSelectedListener(this);

        // updateMenuButton reads drawerLayout, so it must run after drawerLayout is assigned
        // above.
        updateMenuButton();

        View headerLayout = navigationView.getHeaderView(0);
        textName = headerLayout.findViewById(R.id.textName);
        textId = headerLayout.findViewById(R.id.textId);
        imageProfile = headerLayout.findViewById(R.id.imageProfile);
        headerBg = headerLayout.findViewById(R.id.headerBg);

        Drawable phDrawable = ContextCompat.getDrawable(this, R.drawable.side_nav_bar);
        // Both caches are bypassed so the header background is fetched again on every start. The
        // same drawable is used while loading and on failure.
        Picasso.with(this).load("http://images.example/images/header_bg.jpg").memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).fit().centerCrop().placeholder(phDrawable).error(phDrawable).into(headerBg);

        final View buttonRefresh = headerLayout.findViewById(R.id.buttonRefresh);
        final View buttonCopyLink = headerLayout.findViewById(R.id.buttonCopyLink);
        final View buttonOpenLink = headerLayout.findViewById(R.id.buttonOpenLink);
        final View buttonUp = headerLayout.findViewById(R.id.buttonUp);

        buttonRefresh.setOnClickListener(this);
        buttonCopyLink.setOnClickListener(this);
        buttonOpenLink.setOnClickListener(this);
        buttonUp.setOnClickListener(this);

        // The support and chat entries get their icon tint and a colored title span of the same
        // color.
        MenuItem item = navigationView.getMenu().findItem(R.id.action_support);
        int color = ContextCompat.getColor(this, R.color.colorPrimary);
        item.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        SpannableString s = new SpannableString(getString(R.string.techsupport));
        s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);
        item.setTitle(s);

        item = navigationView.getMenu().findItem(R.id.action_chat);
        color = ContextCompat.getColor(this, R.color.colorRed);
        item.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        s = new SpannableString(getString(R.string.want_communicate));
        s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);
        item.setTitle(s);

        MenuItem versionItem = navigationView.getMenu().findItem(R.id.text_version);
        // Uses an English locale so the version line is not reformatted by the device locale.
        versionItem.setTitle(String.format(Locale.ENGLISH, "%s %s", getString(R.string.app_name), "1.0.0.90"));

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Every drawer opening calls this; showTooltips itself decides whether the tour
                // runs.
                showTooltips(buttonRefresh, buttonCopyLink, buttonOpenLink, buttonUp);
            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
    }

    /**
     * A menu-call setting of 0 means the floating button is the only way in: it is shown and the
     * drawer is locked closed against swipes. Any other value hides the button and unlocks the
     * drawer.
     */
    private void updateMenuButton() {
        if (PreferenceHelper.getInstance().getMenuCall() == 0) {
            buttonMenu.show();
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            buttonMenu.hide();
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Runs only after a default page is shown and while the preference reports a first opening.
     * The drawer is locked open and four tooltips are chained, each built in the previous one's
     * dismiss listener, in the order refresh, up, open, copy. After the last one the drawer is
     * unlocked, and tooltipShowing is cleared one second later, so the tap that dismissed it
     * cannot also select a drawer item.
     */
    private void showTooltips(View buttonRefresh, View buttonCopyLink, View buttonOpenLink, View buttonUp) {
        if (defaultPageShown && PreferenceHelper.getInstance().isMenuFirstOpen()) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);

            tooltipShowing = true;

            new SimpleTooltip.Builder(this)
                    .anchorView(buttonRefresh)
                    .text(R.string.tooltip_refresh)
                    .gravity(Gravity.BOTTOM)
                    .onDismissListener(new SimpleTooltip.OnDismissListener() {
                        @Override
                        public void onDismiss(SimpleTooltip tooltip) {
                            new SimpleTooltip.Builder(MainActivity.this)
                                    .anchorView(buttonUp)
                                    .text(R.string.tooltip_up)
                                    .gravity(Gravity.BOTTOM)
                                    .onDismissListener(new SimpleTooltip.OnDismissListener() {
                                        @Override
                                        public void onDismiss(SimpleTooltip tooltip) {
                                            new SimpleTooltip.Builder(MainActivity.this)
                                                    .anchorView(buttonOpenLink)
                                                    .text(R.string.tooltip_open)
                                                    .gravity(Gravity.BOTTOM)
                                                    .onDismissListener(new SimpleTooltip.OnDismissListener() {
                                                        @Override
                                                        public void onDismiss(SimpleTooltip tooltip) {
                                                            new SimpleTooltip.Builder(MainActivity.this)
                                                                    .anchorView(buttonCopyLink)
                                                                    .text(R.string.tooltip_copy)
                                                                    .gravity(Gravity.BOTTOM)
                                                                    .onDismissListener(new SimpleTooltip.OnDismissListener() {
                                                                        @Override
                                                                        public void onDismiss(SimpleTooltip tooltip) {
                                                                            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                                                                            Observable.timer(1, TimeUnit.SECONDS).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Long>() {
                                                                                @Override
                                                                                public void call(Long aLong) {
                                                                                    tooltipShowing = false;
                                                                                }
                                                                            }, new Action1<Throwable>() {
                                                                                @Override
                                                                                public void call(Throwable throwable) {
                                                                                    throwable.printStackTrace();
                                                                                    tooltipShowing = false;

                                                                                }
                                                                            });
                                                                        }
                                                                    }).animated(true).transparentOverlay(false).build().show();
                                                        }
                                                    }).animated(true).transparentOverlay(false).build().show();
                                        }
                                    }).animated(true).transparentOverlay(false).build().show();
                        }
                    }).animated(true).transparentOverlay(false).build().show();
        }
    }

    /**
     * Each time the activity becomes visible, the stored proxy, menu mode, fonts and user-agent
     * setting are applied again, so values stored by other screens take effect.
     * updateButtonsVisibility runs after the menu rule so that the chat page can override it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (ProxyStorage.getProxyHost(this) != null)
            ProxyUtil.setProxy(webView, ProxyStorage.getProxyHost(this), ProxyStorage.getProxyPort(this));

        if (PreferenceHelper.getInstance().getMenuCall() == 0) {

            buttonMenu.show();
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            buttonMenu.hide();
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }

        updateButtonsVisibility();

        webView.updateFonts();
        webView.setUseDynamicUserAgent(true);
        // The scroll-to-top button in the drawer header follows its preference on every start.
        navigationView.getHeaderView(0).findViewById(R.id.buttonUp).setVisibility(PreferenceHelper.getInstance().isShowUp() ? View.VISIBLE : View.GONE);

        // Every onStart schedules a new delayed version check.
        checkUpdate();
    }

    /**
     * Waits 10 seconds, then fetches the current version. A notification appears only if the
     * activity is resumed, none was shown today and the reported version is above the built-in
     * threshold; the show date is recorded first. Exceptions in building the chain or in the
     * result handler are caught and only logged.
     */
    private void checkUpdate() {
        try {
            Observable.timer(10, TimeUnit.SECONDS).flatMap(new Func1<Long, Observable<CurrentVersionResponse>>() {
                @Override
                public Observable<CurrentVersionResponse> call(Long aLong) {
                    return WebService.service.loadCurrentVersion();
                }
            }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<CurrentVersionResponse>() {
                @Override
                public void call(CurrentVersionResponse currentVersionResponse) {
                    try {
                        if (isResume() && !PreferenceHelper.getInstance().isShownCurrentVersionToday() && currentVersionResponse.getVersion() > 10090) {
                            PreferenceHelper.getInstance().updateLastCurrentVersionShown();
                            AppUtil.showUpdateNotification(MainActivity.this, currentVersionResponse.getVersion());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    throwable.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Membership is queried 15 s after a qualifying page. If the activity is not resumed, the
     * check is rescheduled while attempts <= 3, so a call with 1 makes at most four requests. Only
     * the first result that arrives while resumed stores the flag and may invite; later ones and
     * later calls do nothing.
     */
    private void checkGroup(final int attempts) {
        if (!PreferenceHelper.getInstance().isShownCommunity()) {
            Observable.timer(15, TimeUnit.SECONDS).flatMap(new Func1<Long, Observable<GroupMemberResponse>>() {
                @Override
                public Observable<GroupMemberResponse> call(Long aLong) {
                    return WebService.service.isJoinedCommunity();
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<GroupMemberResponse>() {
                @Override
                public void call(GroupMemberResponse groupMemberResponse) {
                    try {
                        Log.e("CommunityMember", " = " + groupMemberResponse.isMember());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (isResume() && !PreferenceHelper.getInstance().isShownCommunity()) {
                        PreferenceHelper.getInstance().setShownCommunity(true);
                        // The shown flag is stored even when the user is already a member, so the
                        // membership check is asked only until one answer arrives while resumed,
                        // and the invite appears at most once.
                        if (!groupMemberResponse.isMember()) {
                            showCommunityDialog();
                        }
                    } else if (attempts <= 3)
                        checkGroup(attempts + 1);
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    throwable.printStackTrace();
                }
            });
        }
    }

    private void showCheckAuthDialog() {
        Toast.makeText(getApplicationContext(), getString(R.string.checking_auth), Toast.LENGTH_SHORT).show();
    }

    private void showCommunityDialog() {
        startActivity(new Intent(this, CommunityActivity.class));
    }

    private void checkError() {
        Observable.timer(1, TimeUnit.SECONDS).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Long>() {
            @Override
            public void call(Long aLong) {
                if (webView != null && webView.getUrl() != null && webView.getUrl().contains("error_page.html"))
                    reloadPage();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                throwable.printStackTrace();
            }
        });
    }

    /**
     * Normalises the typed address: a missing http or https scheme gets https, and a vk.com
     * address without m.vk.com has every vk.com occurrence rewritten to m.vk.com. Invalid URLs
     * only produce a toast. A valid one starts this activity with the address as extraUrl, which
     * both onNewIntent and showDefaultPage read.
     */
    private void showOpenLinkDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        final EditText edittext = new EditText(this);
        alert.setMessage(R.string.enter_url);
        alert.setTitle(R.string.open_url);

        alert.setView(edittext);

        alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String text = edittext.getText().toString();
                if (TextUtils.isEmpty(text)) {
                    dialog.dismiss();
                } else {
                    if (!text.startsWith("https://") && !text.startsWith("http://")) {
                        text = "https://" + text;
                    }
                    if (text.contains("vk.com") && !text.contains("m.vk.com")) {
                        text = text.replace("vk.com", "m.vk.com");
                    }
                    if (!URLUtil.isValidUrl(text)) {
                        Toast.makeText(MainActivity.this, R.string.illegal_url_format, Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    } else {
                        dialog.dismiss();
                        Intent intent = new Intent(MainActivity.this, MainActivity.class);
                        intent.putExtra("extraUrl", text);
                        startActivity(intent);
                    }
                }
            }
        });

        alert.setNegativeButton(getString(android.R.string.cancel), null);

        alert.show();
    }

    /**
     * Strips the link extras and data from the intent before state is saved, so a recreated
     * activity does not open the same deep link again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            if (getIntent() != null) {
                getIntent().removeExtra("extraUrl");
                getIntent().setData(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Both file request codes share one path. Storage picks take the returned data and camera
     * picks the fixed temp.jpg written by dispatchTakePictureIntent, each only on RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case FILECHOOSER_RESULTCODE_PICK_CAMERA:
            case FILECHOOSER_RESULTCODE_PICK_STORAGE:
                // A result with no pending upload callback is ignored, so a late or repeated
                // result cannot call a used callback.
                if (mUploadMessage == null && mUploadMessage5 == null)
                    return;
                Uri result = null;
                if (requestCode == FILECHOOSER_RESULTCODE_PICK_STORAGE) {
                    if (intent != null && resultCode == RESULT_OK)
                        result = intent.getData();
                } else if (resultCode == RESULT_OK) {
                    File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "temp.jpg");
                    result = Uri.fromFile(file);
                }
                // The legacy callback takes one nullable Uri. The newer one takes an array, which
                // is empty when nothing was picked or the result was not OK. Each callback is
                // nulled after use.
                if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(result);
                    mUploadMessage = null;
                } else if (mUploadMessage5 != null) {
                    if (result != null) {
                        mUploadMessage5.onReceiveValue(new Uri[]{result});
                    } else
                        mUploadMessage5.onReceiveValue(new Uri[0]);
                    mUploadMessage5 = null;
                }
                break;
            case RESULT_SUPPORT:
                if (resultCode == RESULT_OK) {
                    if (TextUtils.isEmpty(AuthInfo.getInstance().getToken())) {
                        AppUtil.sendQuestion(this);
                    } else {
                        // Logged-in users are taken to the community message page in the WebView;
                        // without a token AppUtil.sendQuestion handles the question.
                        webView.loadUrl("https://m.vk.com/write-147071985?gml=1");
                    }
                }
                break;
        }
    }

    /**
     * Chains two requests: the recommended proxy, then the server list. The single-element array
     * carries the first result past flatMap into the final subscriber, because a local captured by
     * an anonymous class cannot be reassigned. A failure in either request is only logged and
     * leaves the proxy unchanged.
     */
    private void loadRecommendedProxy(final boolean forceSet) {
        final RecommendedProxyResponse[] recommendedProxy = {null};
        WebService.service.loadRecommendedProxyNew()
                .flatMap(new Func1<RecommendedProxyResponse, Observable<ArrayList<Server>>>() {
                    @Override
                    public Observable<ArrayList<Server>> call(RecommendedProxyResponse recommendedProxyResponse) {
                        recommendedProxy[0] = recommendedProxyResponse;
                        return WebService.service.getServers();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ArrayList<Server>>() {
                    @Override
                    public void call(final ArrayList<Server> availableServers) {
                        handleProxyChange(forceSet, recommendedProxy[0], availableServers);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
    }

    /**
     * Acts only when a recommendation with a proxy arrived. In the server loop a server that
     * matches the recommended IP while the current host differs forces adoption without a reload;
     * the current host on an enabled server with status 0 marks it working. Example: current host
     * A, recommended B, servers A (enabled, status 0) and B gives forceSet true, shouldReload
     * false, so B is stored and applied and the page is not reloaded. Without force, a broken or
     * unlisted current proxy leads to the change dialog, or to the info dialog when it already
     * equals the recommendation.
     */
    private void handleProxyChange(boolean forceSet, RecommendedProxyResponse recommendedProxy, ArrayList<Server> availableServers) {
        if (recommendedProxy != null && recommendedProxy.getProxy() != null) {
            boolean shouldReload = true;
            boolean proxyOk = false;

            if (availableServers != null && availableServers.size() > 0) {
                for (Server server : availableServers) {
                    // ProxyStorage.getProxyHost is read here without a null check; onCreate stores
                    // a host before this request starts.
                    if (recommendedProxy.getProxy().getIp().equals(server.getIp()) && !ProxyStorage.getProxyHost(this).equals(server.getIp())) {
                        forceSet = true;
                        shouldReload = false;
                        proxyOk = true;
                    } else if (ProxyStorage.getProxyHost(this).equals(server.getIp()) && server.isEnabled() && server.getStatus() == 0) {
                        shouldReload = false;
                        proxyOk = true;
                    }
                }
            }

            // Writes the recommendation as both current and default proxy. The WebView proxy is
            // re-applied only when the default triple text changed or either text is empty, and
            // the page is reloaded only if no listed server matched.
            if (forceSet) {
                String proxy = getProxyString();
                ProxyStorage.setProxyHost(this, recommendedProxy.getProxy().getIp());
                ProxyStorage.setProxyPort(this, recommendedProxy.getProxy().getPort());
                ProxyStorage.setProxyCountry(this, recommendedProxy.getProxy().getCountry());
                ProxyStorage.setProxyHostDefault(this, recommendedProxy.getProxy().getIp());
                ProxyStorage.setProxyPortDefault(this, recommendedProxy.getProxy().getPort());
                ProxyStorage.setProxyCountryDefault(this, recommendedProxy.getProxy().getCountry());

                String newProxy = getProxyString();
                if (TextUtils.isEmpty(proxy) || TextUtils.isEmpty(newProxy) || !proxy.equals(newProxy)) {
                    ProxyUtil.setProxy(webView, ProxyStorage.getProxyHost(this), ProxyStorage.getProxyPort(this));
                    if (shouldReload) {
                        reloadPage();
                    }
                }
            } else {
                if (recommendedProxy.getProxy() != null && !proxyOk) {
                    if (recommendedProxy.getProxy().getIp().equals(ProxyStorage.getProxyHost(this)) && recommendedProxy.getProxy().getPort() == ProxyStorage.getProxyPort(this)) {
                        if (recommendedProxy.getInfo() != null) {
                            int launches = PreferenceManager.getDefaultSharedPreferences(this).getInt("appLaunches", 0);
                            // The info dialog appears from the third launch on and only for an
                            // info number above the stored one. Example: stored 2, server 3,
                            // launches 5 shows it and stores 3, so the next launch stays silent
                            // until the number rises again.
                            if (launches >= 3 && ProxyStorage.getInfoNumber(MainActivity.this) < recommendedProxy.getInfo().getNumber()) {
                                showInfoDialog(recommendedProxy);
                                ProxyStorage.setInfoNumber(MainActivity.this, recommendedProxy.getInfo().getNumber());
                            }
                        }
                    } else {
                        showChangeProxyDialog(recommendedProxy);
                    }
                } else if (recommendedProxy.getInfo() != null) {
                    int launches = PreferenceManager.getDefaultSharedPreferences(this).getInt("appLaunches", 0);
                    if (launches >= 3 && ProxyStorage.getInfoNumber(MainActivity.this) < recommendedProxy.getInfo().getNumber()) {
                        showInfoDialog(recommendedProxy);
                        ProxyStorage.setInfoNumber(MainActivity.this, recommendedProxy.getInfo().getNumber());
                    }
                }
            }
        }
    }

    /**
     * Joins the default host, port and country with single spaces; handleProxyChange compares this
     * text before and after writing to see whether the defaults changed.
     */
    private String getProxyString() {
        return String.format("%s %s %s", ProxyStorage.getProxyHostDefault(MainActivity.this),
                ProxyStorage.getProxyPortDefault(MainActivity.this),
                ProxyStorage.getProxyCountryDefault(MainActivity.this));
    }

    /**
     * Back handling in order: close the drawer; leave full-screen video; go back in history,
     * skipping a whole run of photo entries at once. Without history, a page other than the feed
     * loads the feed, and clearNextLoaded empties history once it finishes. So pressing back again
     * on the feed reaches the exit dialog.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END);
        } else if (webView != null) {
            if (inCustomView()) {
                hideCustomView();
            }
            // Exiting the full-screen view above nulls mCustomView, so the same press also goes
            // back one history step.
            if ((mCustomView == null) && webView.canGoBack()) {
                if (mPhotoCount > 0) {
                    while (mPhotoCount > 0) {
                        webView.goBack();
                        mPhotoCount--;
                    }
                    mPhotoCount = 0;
                } else {
                    webView.goBack();
                }
            } else {
                if (!webView.getUrl().contains("/feed")) {
                    clearNextLoaded = true;
                    webView.loadUrl("https://m.vk.com/feed");
                } else {
                    showExitDialog();
                }
            }
        } else {
            showExitDialog();
        }
    }

    /**
     * Asks before leaving. The exitDialogShow counter counts confirmed exits: values 0, 1 and 2
     * just increment and exit. At 3 a rating prompt appears instead, and both of its buttons store
     * 4, so the prompt is shown once. Its OK opens the store without leaving the app and Cancel
     * exits.
     */
    private void showExitDialog() {
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.exit_app);
            builder.setMessage(R.string.really_exit_app);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int launches = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getInt("exitDialogShow", 0);
                    if (launches == 3) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle(R.string.rate_us);
                        builder.setIcon(R.mipmap.ic_launcher);
                        builder.setMessage(R.string.we_work_hard);
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putInt("exitDialogShow", (launches + 1)).apply();
                                final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                                try {
                                    // The market scheme is tried first; if no app handles it, the
                                    // web store page is opened instead.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                            }
                        });
                        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putInt("exitDialogShow", (launches + 1)).apply();
                                MainActivity.super.onBackPressed();
                            }
                        });
                        builder.show();
                    } else {
                        PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putInt("exitDialogShow", (launches + 1)).apply();
                        MainActivity.super.onBackPressed();
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
        }
    }

    /**
     * Tells the user about the chat and offers a shortcut to the community message page;
     * showChatDialog checks isFinishing first so a late call cannot show a dialog on a dying
     * activity.
     */
    private void showChatDialog() {
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.chat);
            builder.setMessage(R.string.chat_info);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setNegativeButton(R.string.techsupport, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    webView.loadUrl("https://m.vk.com/write-147071985?gml=1");
                }
            });

            builder.show();
        }
    }

    /**
     * Plain information dialog about cooperation, shown once per instance from the drawer entry.
     */
    private void showCooperationDialog() {
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.cooperation);
            builder.setMessage(R.string.cooperation_info);
            builder.setPositiveButton(android.R.string.ok, null);

            builder.show();
        }
    }

    private void showSupportFaqDialog() {
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.techsupport);
            builder.setMessage(R.string.support_info);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setNegativeButton(R.string.check, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    webView.loadUrl("https://m.vk.com/pages?oid=-147071985&p=%D0%98%D0%BD%D1%84%D0%BE%D1%80%D0%BC%D0%B0%D1%86%D0%B8%D1%8F%20%D0%BF%D0%BE%D0%BB%D1%8C%D0%B7%D0%BE%D0%B2%D0%B0%D1%82%D0%B5%D0%BB%D1%8F%D0%BC");
                }
            });

            builder.show();
        }
    }

    /**
     * Not cancellable, so the user must answer. OK stores the recommendation as current and
     * default, applies it to the WebView and reloads; Cancel leaves the stored proxy as it is.
     */
    private void showChangeProxyDialog(final RecommendedProxyResponse recommendedProxyResponse) {
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.change_proxy_recommended);
            builder.setMessage(String.format(getString(R.string.recommended_next_proxy), recommendedProxyResponse.getProxy().getIp(), recommendedProxyResponse.getProxy().getPort(), recommendedProxyResponse.getProxy().getCountry().toUpperCase()));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ProxyStorage.setProxyHost(MainActivity.this, recommendedProxyResponse.getProxy().getIp());
                    ProxyStorage.setProxyPort(MainActivity.this, recommendedProxyResponse.getProxy().getPort());
                    ProxyStorage.setProxyCountry(MainActivity.this, recommendedProxyResponse.getProxy().getCountry());
                    Toast.makeText(MainActivity.this, R.string.if_proxy_not_works, Toast.LENGTH_SHORT).show();
                    ProxyUtil.setProxy(webView, ProxyStorage.getProxyHost(MainActivity.this), ProxyStorage.getProxyPort(MainActivity.this));
                    reloadPage();
                    ProxyStorage.setProxyHostDefault(MainActivity.this, recommendedProxyResponse.getProxy().getIp());
                    ProxyStorage.setProxyPortDefault(MainActivity.this, recommendedProxyResponse.getProxy().getPort());
                    ProxyStorage.setProxyCountryDefault(MainActivity.this, recommendedProxyResponse.getProxy().getCountry());
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * Never shown on VIP builds. The OK button opens the info URL only when one is given;
     * otherwise it just closes the dialog.
     */
    private void showInfoDialog(final RecommendedProxyResponse recommendedProxyResponse) {
        if (!isFinishing() && !AppUtil.isVipBuild()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.important_information);
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setMessage(recommendedProxyResponse.getInfo().getText());
            builder.setPositiveButton(android.R.string.ok, recommendedProxyResponse.getInfo().getUrl() == null ? null : new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(recommendedProxyResponse.getInfo().getUrl()));
                    startActivity(browserIntent);
                }
            });
            if (recommendedProxyResponse.getInfo() != null) {
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
            }
            builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * The local error page is loaded every time. The dialog itself is limited to one at a time and
     * at least 60 seconds apart. Example: shown at second 1000, a failure at 1030 only loads the
     * error page, one at 1060 shows the dialog again. OK opens a mail chooser with a report of
     * device, user id and proxy.
     */
    private void showContactDialog() {
        webView.loadUrl("file:///android_asset/error_page.html");

        if (!contactDialogShowing && !isFinishing() && (lastShownDialog == 0 || (System.currentTimeMillis() / 1000) - lastShownDialog >= 60)) {
            lastShownDialog = System.currentTimeMillis() / 1000;
            contactDialogShowing = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.attention);
            builder.setMessage(R.string.if_proxy_not_works_reload);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    contactDialogShowing = false;
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto", "support@mail.example", null));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " Ошибка загрузки");

                    String extraText = "Версия - 1.0.0.90\n" +
                            "SDK = " + Build.VERSION.SDK + "\n" +
                            "Device = " + Build.MANUFACTURER + " " + Build.MODEL + "\n" +
                            "User = id" + AuthInfo.getInstance().getId() + "\n" +
                            "VIP User = " + AppUtil.isHideAds() + "\n" +
                            "Proxy = " + ProxyStorage.getProxyHost(MainActivity.this) + ":" + ProxyStorage.getProxyPort(MainActivity.this) + "(" + ProxyStorage.getProxyCountry(MainActivity.this) + ")";

                    emailIntent.putExtra(Intent.EXTRA_TEXT, extraText);
                    startActivity(Intent.createChooser(emailIntent, getString(R.string.send_report)));
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    contactDialogShowing = false;
                }
            });
            builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * True while page-provided full-screen content replaces the WebView.
     */
    public boolean inCustomView() {
        return (mCustomView != null);
    }

    public void hideCustomView() {
        mWebChromeClient.onHideCustomView();
    }

    /**
     * Installs the chrome and page clients, the context menu and the JavaScript bridge, then loads
     * the OAuth page or the feed. A three-second watchdog retries the OAuth page if it has not
     * finished. It is called at most once per checkAuth chain, because timed retries pass false
     * and skip it.
     */
    private void initWebView(final boolean requireAuth) {
        customViewContainer = findViewById(R.id.customViewContainer);

        mWebChromeClient = new WebChromeClient() {

            private View mVideoProgressView;

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // lastUrl follows the page as it loads. The first non-empty URL is always
                // accepted; after that, only a different URL that is not the local loading or
                // error page. This keeps reloadPage aimed at the real page after an error page was
                // shown.
                if (!TextUtils.isEmpty(view.getUrl()) && (lastUrl == null || (!lastUrl.equals(view.getUrl()) && !view.getUrl().contains("loading_page.html") && !view.getUrl().contains("error_page.html")))) {
                    lastUrl = view.getUrl();
                    onUrlChanged();
                }
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                openFileChooser(uploadMsg, acceptType, null);
            }

            // Old WebView path: only the storage picker is offered, with no camera choice.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE_PICK_STORAGE);
            }

            // Returning true tells the WebView that the app owns the callback and will answer it.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> uploadMsg, FileChooserParams fileChooserParams) {
                openFileChooserImplForAndroid5(uploadMsg);
                return true;
            }

            // Offers upload or camera. If the needed permission is missing, the callback is
            // answered with an empty array before permission is requested, so the page gets no
            // file from this attempt. Otherwise the result comes back through onActivityResult.
            private void openFileChooserImplForAndroid5(ValueCallback<Uri[]> uploadMsg) {
                mUploadMessage5 = uploadMsg;

                final String[] items = { getString(R.string.upload_file), getString(R.string.take_photo) };

                if (!isFinishing())
                    new AlertDialog.Builder(MainActivity.this).setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (items[which].equals(items[0])) {
                                        if (checkReadWritePermissions()) {
                                            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                                            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                                            contentSelectionIntent.setType("image/*");

                                            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                                            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                                            chooserIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.image_choser));

                                            startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE_PICK_STORAGE);
                                        } else {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                mUploadMessage5.onReceiveValue(new Uri[]{});
                                                mUploadMessage5 = null;
                                                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, FILECHOOSER_RESULTCODE_READ_WRITE);
                                            }
                                        }
                                    } else if (items[which].equals(items[1])) {
                                        if (checkCameraPermissions()) {
                                            dispatchTakePictureIntent();
                                        } else {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                mUploadMessage5.onReceiveValue(new Uri[]{});
                                                mUploadMessage5 = null;
                                                requestPermissions(new String[]{Manifest.permission.CAMERA}, FILECHOOSER_RESULTCODE_CAMERA);
                                            }
                                        }
                                    }

                                    dialog.dismiss();
                                }
                            }).

                            setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    Log.v("f", "f # onCancel");
                                    mUploadMessage5.onReceiveValue(new Uri[]{});
                                    mUploadMessage5 = null;
                                    dialog.dismiss();
                                }
                            }).

                            show();
            }

            private File createImageFile() throws IOException {
                // Create an image file name
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                String imageFileName = "JPEG_" + timeStamp + "_";
                File storageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/don_test/");

                if (!storageDir.exists()) {
                    storageDir.mkdirs();
                }

                File image = File.createTempFile(
                        imageFileName,  /* prefix */
                        ".jpg",         /* suffix */
                        storageDir      /* directory */
                );

                return image;
            }

            // The photo goes to a fixed temp.jpg under the app's pictures directory, shared
            // through the FileProvider URI from getUri. onActivityResult rebuilds the same path,
            // so each capture overwrites the previous one. With no camera app the upload gets an
            // empty result at once.
            private void dispatchTakePictureIntent() {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Ensure that there's a camera activity to handle the intent
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    // Create the File where the photo should go

                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "temp.jpg");
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri(file));
                    startActivityForResult(intent, FILECHOOSER_RESULTCODE_PICK_CAMERA);
                    // the photo file can be found on the given path
                } else {
                    mUploadMessage5.onReceiveValue(new Uri[]{});
                    mUploadMessage5 = null;
                }
            }

            // The window goes full screen and keeps the screen on before any check. A second
            // custom view while one is shown is refused at once through its callback.
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // if a view already exists then immediately terminate the new one
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (mCustomView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                mCustomView = view;
                webView.setVisibility(View.GONE);
                customViewContainer.setVisibility(View.VISIBLE);
                customViewContainer.addView(view);
                customViewCallback = callback;
            }

            // The progress view is inflated once per chrome client and reused for later videos.
            @Override
            public View getVideoLoadingProgressView() {
                if (mVideoProgressView == null) {
                    LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                    mVideoProgressView = inflater.inflate(R.layout.video_progress, null);
                }
                return mVideoProgressView;
            }

            // Window flags are cleared even when no custom view is active. Otherwise the WebView
            // is restored, the view removed and the page told it was hidden before mCustomView is
            // nulled, which lets inCustomView report false again.
            @Override
            public void onHideCustomView() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                super.onHideCustomView();
                if (mCustomView == null)
                    return;

                webView.setVisibility(View.VISIBLE);
                customViewContainer.setVisibility(View.GONE);

                // Hide the custom view.
                mCustomView.setVisibility(View.GONE);

                // Remove the custom view from its container.
                customViewContainer.removeView(mCustomView);
                customViewCallback.onCustomViewHidden();

                mCustomView = null;
            }
        };

        webView.setWebChromeClient(mWebChromeClient);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                if (url.contains("=photo"))
                    mPhotoCount++;
                else mPhotoCount = 0;
            }

            // Both overloads return false, so every navigation loads inside the WebView; external
            // links are caught earlier by the touch overlay.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            // Turns the spinner on and shows the help button on the password login page. Logout
            // links are handed to onUrlChanged here, before progress events. The fast-login page
            // is swapped for the OAuth page, and the OAuth error redirect clears the authorized
            // flag and loads the feed after 2 seconds.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                swipeRefresh.setRefreshing(true);
                if (isOnLoginUrl(url)) {
                    checkForgotPassword();
                }
                if (url != null && url.contains("?act=logout") && url.contains("hash=")) {
                    lastUrl = url;
                    onUrlChanged();
                }
                if (url != null && url.startsWith("https://m.vk.com/login?role=fast")) {
                    webView.loadUrl("https://oauth.vk.com/authorize?client_id=YOUR_VK_APP_ID&display=page&redirect_uri=https://oauth.vk.com/blank.html&scope=friends,offline,messages,docs,photos,groups&response_type=token&v=5.62");
                } else if (url != null && url.equals("https://oauth.vk.com/error?err=2")) {
                    authorized = false;
                    Observable.timer(2, TimeUnit.SECONDS).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Long>() {
                        @Override
                        public void call(Long aLong) {
                            webView.loadUrl("https://m.vk.com/feed");
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    });
                }
            }

            // Runs for every finished page. It stops the spinner and clears history if asked, and
            // notes that the OAuth page has loaded. It hides the login helpers off the login page
            // and checks for a successful landing.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                swipeRefresh.setRefreshing(false);

                if (clearNextLoaded) {
                    webView.clearHistory();
                    clearNextLoaded = false;
                }

                if (url != null && url.equals("https://oauth.vk.com/authorize?client_id=YOUR_VK_APP_ID&display=page&redirect_uri=https://oauth.vk.com/blank.html&scope=friends,offline,messages,docs,photos,groups&response_type=token&v=5.62")) {
                    authLoaded = true;
                }

                if (!isOnLoginUrl(lastUrl)) {
                    buttonHelp.hide();
                    buttonForgot.setVisibility(View.GONE);
                }
                // && binds tighter than ||, so this reads: a token redirect without error, or any
                // m.vk.com page other than the site root whose URL has no hash.
                if (url != null && url.startsWith("https://oauth.vk.com/blank.html") && !url.contains("error")
                        || url != null && !url.equals("https://m.vk.com/") && !url.equals("https://m.vk.com") && url.contains("m.vk.com") && !url.contains("hash")) {

                    // Called on every qualifying page; checkGroup returns at once after the
                    // community flag is stored.
                    checkGroup(1);

                    // The first qualifying page parses the auth result, shows the default page and
                    // registers pushes when a token exists. A later token redirect instead picks
                    // the intent data, then the extraUrl extra, then the feed, forces non-VK
                    // targets to the feed and rewrites to m.vk.com.
                    if (!defaultPageShown) {
                        handleAuthResult(url);
                        defaultPageShown = true;
                        showDefaultPage();
                        authorized = true;
                        if (!TextUtils.isEmpty(AuthInfo.getInstance().getToken()))
                            AppUtil.registerPushes(MainActivity.this);
                    } else if (url.startsWith("https://oauth.vk.com/blank.html") && defaultPageShown) {
                        String urlToLoad;
                        if (getIntent() == null) {
                            urlToLoad = "https://m.vk.com/feed";
                        } else {
                            if (!TextUtils.isEmpty(getIntent().getDataString())) {
                                urlToLoad = getIntent().getDataString();
                            } else if (!TextUtils.isEmpty(getIntent().getStringExtra("extraUrl"))) {
                                urlToLoad = getIntent().getStringExtra("extraUrl");
                            } else {
                                urlToLoad = "https://m.vk.com/feed";
                            }
                        }
                        if (!isVkUrl(urlToLoad)) {
                            urlToLoad = "https://m.vk.com/feed";
                        }
                        if (urlToLoad.contains("vk.com") && !urlToLoad.contains("m.vk.com")) {
                            urlToLoad = urlToLoad.replace("vk.com", "m.vk.com");
                        }
                        MainActivity.this.webView.loadUrl(urlToLoad);
                        if (getIntent() != null && getIntent().getExtras() != null) {
                            getIntent().replaceExtras(new Bundle());
                        }
                    }
                    // History is cleared at the next finish, so back from the landing page does
                    // not return to OAuth or the redirect page.
                    clearNextLoaded = true;
                }
            }

            // Only below Android M does this old callback do the work. From M on, the newer
            // overload handles errors, and its base implementation, called below, also forwards
            // main-frame errors here, so the check keeps each error from being handled twice.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    Log.e("Webview", "loading error " + errorCode + " old");
                    handleError(failingUrl, errorCode);
                }
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // request.getUrl() may be absent, in which case the failing URL passed on is null.
                // A failed image or script is not the page failing, so only the main frame counts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && request.isForMainFrame()) {
                    Log.e("Webview", "loading error " + error.getErrorCode() + " new");
                    handleError(request.getUrl() != null ? request.getUrl().toString() : null, error.getErrorCode());
                }
            }
        });

        // The WebView gets a context menu for long presses on links and images.
        registerForContextMenu(webView);

        MyJavaScriptInterface myJavaScriptInterface = new MyJavaScriptInterface(MainActivity.this);
        // Page scripts can reach MyJavaScriptInterface under the name AndroidFunction.
        webView.addJavascriptInterface(myJavaScriptInterface, "AndroidFunction");

        // requireAuth picks the OAuth page; otherwise the stored token is reused and the feed
        // opens directly.
        webView.loadUrl(requireAuth ? "https://oauth.vk.com/authorize?client_id=YOUR_VK_APP_ID&display=page&redirect_uri=https://oauth.vk.com/blank.html&scope=friends,offline,messages,docs,photos,groups&response_type=token&v=5.62" : "https://m.vk.com/feed");

        // After 3 seconds, if the OAuth page has not finished, a null lastUrl triggers a fresh
        // OAuth load and a lastUrl equal to the OAuth page triggers a reload. Any other lastUrl is
        // left alone.
        Observable.timer(3, TimeUnit.SECONDS).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Long>() {
            @Override
            public void call(Long aLong) {
                if (authLoaded)
                    Log.e("AutoReload", "Not needed");
                else {
                    try {
                        Log.e("AutoReload", MainActivity.this.lastUrl);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (MainActivity.this.lastUrl == null)
                        MainActivity.this.webView.loadUrl("https://oauth.vk.com/authorize?client_id=YOUR_VK_APP_ID&display=page&redirect_uri=https://oauth.vk.com/blank.html&scope=friends,offline,messages,docs,photos,groups&response_type=token&v=5.62");
                    else if (MainActivity.this.lastUrl.equals("https://oauth.vk.com/authorize?client_id=YOUR_VK_APP_ID&display=page&redirect_uri=https://oauth.vk.com/blank.html&scope=friends,offline,messages,docs,photos,groups&response_type=token&v=5.62")) {
                        MainActivity.this.reloadPage();
                    }
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                throwable.printStackTrace();
            }
        });
    }

    /**
     * Recognises the password login step as the OAuth authorize page carrying email, sid and dif
     * parameters; any exception counts as not on the login page.
     */
    private boolean isOnLoginUrl(String url) {
        try {
            if (url != null && url.startsWith("https://oauth.vk.com/authorize?") && url.contains("email=") && url.contains("sid=") && url.contains("dif="))
                return true;

        } catch (Exception e) {
        }
        return false;
    }

    private void checkForgotPassword() {
        buttonHelp.show();
    }

    /**
     * Connection errors refresh the floating buttons. The rest runs only when resumed and at least
     * 3 seconds past the last resume, so errors from pages torn down by the pause are ignored.
     * Timeouts count toward the contact dialog, and a failed OAuth page is reloaded while not yet
     * authorized.
     */
    private void handleError(String failingUrl, int errorCode) {
        if (errorCode == WebViewClient.ERROR_CONNECT)
            try {
                updateButtonsVisibility();
            } catch (Exception e) {
                e.printStackTrace();
            }

        if (isResume() && getSecondsToLastResume() >= 3) {
            if (errorCode == WebViewClient.ERROR_TIMEOUT) {
                if (loadAttempts == MAX_ATTEMPTS) {
                    loadAttempts = 0;
                    Log.e("WebView", "loadAttemps = " + loadAttempts + " showing dialog");
                    showContactDialog();
                } else {
                    loadAttempts++;
                    Log.e("WebView", "loadAttemps = " + loadAttempts + " ++");
                }
            }
            if (failingUrl.equals("https://oauth.vk.com/authorize?client_id=YOUR_VK_APP_ID&display=page&redirect_uri=https://oauth.vk.com/blank.html&scope=friends,offline,messages,docs,photos,groups&response_type=token&v=5.62") && !authorized) {
                reloadPage();
            }
        }
    }

    /**
     * The log drops the fragment after the hash mark. A logout link unregisters pushes with the
     * old token before the stored id and token are cleared. It also clears the PIN and cookies,
     * then reopens OAuth. Button visibility is refreshed for every URL change.
     */
    private void onUrlChanged() {
        try {
            // the fragment may carry the access token
            Log.e("onUrlChanged", lastUrl.split("#")[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (lastUrl != null && lastUrl.contains("?act=logout") && lastUrl.contains("hash=")) {
            Log.e("onUrlChanged", "unregisterPushes");
            AppUtil.unregisterPushes(this, AuthInfo.getInstance().getToken());
            AuthInfo.getInstance().update(null, 0);

            PreferenceHelper.getInstance().setPin(null);

            clearCookies();

            webView.loadUrl("https://oauth.vk.com/authorize?client_id=YOUR_VK_APP_ID&display=page&redirect_uri=https://oauth.vk.com/blank.html&scope=friends,offline,messages,docs,photos,groups&response_type=token&v=5.62");
        }

        updateButtonsVisibility();
    }

    /**
     * Extracts the document id by mapping the mobile host to the desktop one, removing the doc
     * prefix and cutting any query. For example a path of doc11_22 followed by a query yields the
     * id 11_22. An empty response list means the account cannot read the document.
     */
    private void downloadDoc(String url) {
        String id = url.replace("/m.vk.com", "/vk.com").replace("https://vk.com/doc", "").replace("http://vk.com/doc", "");
        if (id.contains("?"))
            id = id.substring(0, id.indexOf("?"));
        final String finalId = id;
        WebService.service.getDoc(id).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<ResponseArrayWrapper<Doc>>() {
            @Override
            public void call(ResponseArrayWrapper<Doc> docResponseArrayWrapper) {
                if (docResponseArrayWrapper.getResponse().size() > 0) {
                    Doc doc = docResponseArrayWrapper.getResponse().get(0);
                    AppUtil.downloadDoc(ProxyClient.getInstance(), doc.getUrl(), doc.getExt(), finalId, TextUtils.isEmpty(doc.getTitle()) ? null : doc.getTitle());
                } else {
                    Toast.makeText(MainActivity.this, R.string.no_access_to_this_doc, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                throwable.printStackTrace();
            }
        });
    }

    private void clearCookies() {
        AppUtil.clearCookies(this);
    }

    /**
     * The voice-message button appears only on a dialog page and when its preference is on. The
     * chat app page hides the menu button and locks the drawer closed; every other page falls back
     * to updateMenuButton.
     */
    private void updateButtonsVisibility() {
        if (lastUrl != null && lastUrl.startsWith("https://m.vk.com/mail?act=show") && PreferenceHelper.getInstance().isShowVoiceMessage())
            buttonVoiceMessage.show();
        else
            buttonVoiceMessage.hide();

        if (lastUrl != null && lastUrl.startsWith("https://m.vk.com/appYOUR_VK_CHAT_APP_ID_-147071985")) {
            buttonMenu.hide();
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else
            updateMenuButton();
    }

    /**
     * Tags are sent only once a profile is stored; Gson turns the profile and VIP flags into the
     * JSON that OneSignal.sendTags takes, and any exception is only logged.
     */
    private void sendTags() {
        Profile profile = AuthInfo.getInstance().getProfile();
        if (profile != null)
            try {
                OneSignal.sendTags(new Gson().toJson(new TagsInfo(profile, AppUtil.isVipUser(), AppUtil.isVipBuild())));
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * AppUtil.parseAuthUrl reads the redirect URL and is given onProfileLoadedListener for the
     * profile. The id label is filled on success. A profile retry is scheduled for 5 seconds
     * later, and the blocked-user check runs.
     */
    private void handleAuthResult(String url) {
        AuthResult result = AppUtil.parseAuthUrl(url, onProfileLoadedListener);

        if (result.isSuccess()) {
            textId.setText("id" + AuthInfo.getInstance().getId());
        }

        reloadProfileIfNeeded();

        checkUserBlocked();
    }

    /**
     * Not run on VIP builds. A blocked user gets this activity finished and BlockedActivity
     * started; a request failure is only logged.
     */
    private void checkUserBlocked() {
        if (!AppUtil.isVipBuild())
            WebService.service.checkUserBlocked(AuthInfo.getInstance().getId()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<BlockedUser>() {
                @Override
                public void call(BlockedUser blockedUser) {
                    if (blockedUser.isBlocked()) {
                        MainActivity.this.finish();
                        startActivity(new Intent(MainActivity.this, BlockedActivity.class));
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    throwable.printStackTrace();
                }
            });
    }

    /**
     * After 5 seconds, the profile is loaded only if none was stored yet, so a profile already
     * delivered through the auth result is not fetched twice.
     */
    private void reloadProfileIfNeeded() {
        try {
            Observable.timer(5, TimeUnit.SECONDS).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Long>() {
                @Override
                public void call(Long aLong) {
                    if (AuthInfo.getInstance().getProfile() == null) {
                        AppUtil.loadProfile(onProfileLoadedListener);
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    throwable.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The welcome screen or start interstitial appears once per instance and only when ads are not
     * hidden and the activity is resumed. The interstitial needs at least 15 launches and a loaded
     * ad. The target URL prefers the extraUrl extra over intent data and falls back to the feed. A
     * non-VK target opens externally while the feed loads here.
     */
    private void showDefaultPage() {

        int launches = PreferenceManager.getDefaultSharedPreferences(this).getInt("appLaunches", 0);
        Log.e("app launched", "" + launches);

        if (!AppUtil.isHideAds() && isResume() && !firstAdShown) {

            if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
                drawerLayout.closeDrawer(GravityCompat.END);
            }

            if (!PreferenceHelper.getInstance().isWelcomeScreenShown()) {
                startActivity(new Intent(this, WelcomeActivity.class));
                overridePendingTransition(0, 0);
            } else if (!AppUtil.isHideAds() && launches >= 15 && ProxyClient.getInstance().isStartAdsEnabled() && isResume() && ProxyClient.getInstance().getInterstitialAd().isLoaded()) {
                ProxyClient.getInstance().getInterstitialAd().show();
            }

            firstAdShown = true;
        }

        String intentUrl;
        if (getIntent() == null) {
            intentUrl = "https://m.vk.com/feed";
        } else {
            if (TextUtils.isEmpty(getIntent().getStringExtra("extraUrl")) && TextUtils.isEmpty(getIntent().getDataString())) {
                intentUrl = "https://m.vk.com/feed";
            } else if (!TextUtils.isEmpty(getIntent().getStringExtra("extraUrl"))) {
                intentUrl = getIntent().getStringExtra("extraUrl");
            } else if (!TextUtils.isEmpty(getIntent().getDataString())) {
                intentUrl = getIntent().getDataString();
            } else {
                intentUrl = "https://m.vk.com/feed";
            }
        }
        if (intentUrl != null && !isVkUrl(intentUrl)) {
            OpenUrlActivity.openUrl(this, intentUrl);
            intentUrl = "https://m.vk.com/feed";
        }
        if (intentUrl != null && intentUrl.contains("vk.com") && !intentUrl.contains("m.vk.com")) {
            intentUrl = intentUrl.replace("vk.com", "m.vk.com");
        }
        // Load rule: on the token redirect page the target loads. Otherwise, when the target is
        // the feed or the current page is not the feed, OAuth loads unless the feed is already
        // showing. A VK target while on the feed loads the target. A null current URL throws here
        // and falls back to OAuth.
        try {
            if (webView.getUrl().startsWith("https://oauth.vk.com/blank.html")) {
                webView.loadUrl(intentUrl);
            } else if (intentUrl.equals("https://m.vk.com/feed") || !webView.getUrl().equals("https://m.vk.com/feed")) {
                if (!webView.getUrl().equals("https://m.vk.com/feed")) {
                    webView.loadUrl("https://oauth.vk.com/authorize?client_id=YOUR_VK_APP_ID&display=page&redirect_uri=https://oauth.vk.com/blank.html&scope=friends,offline,messages,docs,photos,groups&response_type=token&v=5.62");
                }
            } else {
                webView.loadUrl(intentUrl);
            }
        } catch (NullPointerException e) {
            webView.loadUrl("https://oauth.vk.com/authorize?client_id=YOUR_VK_APP_ID&display=page&redirect_uri=https://oauth.vk.com/blank.html&scope=friends,offline,messages,docs,photos,groups&response_type=token&v=5.62");
        }
        // The pending open URL and the intent extras are cleared, so the same link is not opened
        // again by a later call.
        ProxyClient.nextOpenUrl = null;
        if (getIntent() != null && getIntent().getExtras() != null) {
            getIntent().replaceExtras(new Bundle());
        }
        initFirstLoad();
    }

    /**
     * The stored launch count already includes this launch, so the welcome toast shows only on the
     * first launch (count 1), and the ad banner from the tenth launch on. History is cleared so
     * back cannot return to the login pages.
     */
    private void initFirstLoad() {
        int launches = PreferenceManager.getDefaultSharedPreferences(this).getInt("appLaunches", 0);

        if (launches < 2) {
            Toast toast = AppUtil.buildUserWelcomeToast(this, touchInterceptor);
            if (toast != null) toast.show();
        }

        if (launches >= 10) {
            adsLayout.loadAds();
        }

        webView.clearHistory();

        if (PreferenceHelper.getInstance().getMenuCall() == 0)
            buttonMenu.show();
    }

    /**
     * One handler for the drawer header buttons, the floating buttons and the login helpers,
     * switched on view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonCopyLink:
                AppUtil.copyToClipboard(this, webView.getUrl());
                Toast.makeText(this, getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();
                drawerLayout.closeDrawer(GravityCompat.END);
                break;
            case R.id.buttonForgot:
                buttonForgot.setVisibility(View.GONE);
                webView.loadUrl("https://m.vk.com/restore");
                break;
            case R.id.buttonHelp:
                // The help button toggles the forgotten-password link that onPageFinished hides
                // off the login page.
                buttonForgot.setVisibility(buttonForgot.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
                break;
            case R.id.buttonMenu:
                drawerLayout.openDrawer(GravityCompat.END);
                break;
            case R.id.buttonOpenLink:
                showOpenLinkDialog();
                drawerLayout.closeDrawer(GravityCompat.END);
                break;
            case R.id.buttonRefresh:
                drawerLayout.closeDrawer(GravityCompat.END);
                reloadPage();
                break;
            case R.id.buttonUp:
                drawerLayout.closeDrawer(GravityCompat.END);
                webView.scrollTo(0, 0);
                break;
            case R.id.buttonVoiceMessage:
                try {
                    // The peer id is the number after the last equals sign in the dialog URL, and
                    // chat URLs add 2000000000 to it. Example: a URL ending chat=7 gives
                    // 2000000007. A parse failure is caught and nothing opens.
                    long id = Long.valueOf(lastUrl.substring(lastUrl.lastIndexOf("=") + 1));
                    if (lastUrl != null && lastUrl.contains("chat=")) id += 2000000000l;
                    Intent intent = new Intent(this, VoiceMessageActivity.class);
                    intent.putExtra("extraUserId", "" + id);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Reloads lastUrl rather than the current page, so from the local error page it returns to the
     * page that failed; with no lastUrl the current page is reloaded.
     */
    private void reloadPage() {
        if (TextUtils.isEmpty(lastUrl)) webView.reload();
        else webView.loadUrl(lastUrl);
    }

    /**
     * Handles a new link while the activity exists: extraUrl is preferred over intent data. Non-VK
     * links open externally; VK links without the mobile host are rewritten and loaded here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String url = null;
        if (!TextUtils.isEmpty(intent.getStringExtra("extraUrl"))) {
            url = intent.getStringExtra("extraUrl");
        } else if (!TextUtils.isEmpty(intent.getDataString())) {
            url = intent.getDataString();
        }

        if (!TextUtils.isEmpty(url)) {
            if (!isVkUrl(url)) {
                OpenUrlActivity.openUrl(this, url);
            } else {
                if (!url.contains("m.vk.com"))
                    url = url.replace("vk.com", "m.vk.com");
                webView.loadUrl(url);
            }

            ProxyClient.nextOpenUrl = null;
        }

        try {
            Log.e("mainactivity", "" + intent.getStringExtra("extraUrl"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a content URI through the package's FileProvider; the authority is the package name
     * plus ".provider", which has to match the provider the app declares.
     */
    private Uri getUri(File file) {
        return FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
    }

    /**
     * Accepts only http or https URLs whose host is vk.com or ends in .vk.com, compared
     * case-insensitively. For example a host of m.vk.com passes, while notvk.com fails because the
     * suffix needs the dot. Strings without a scheme or host give false.
     */
    private boolean isVkUrl(String url) {
        if (url == null)
            return false;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null)
            return false;
        scheme = scheme.toLowerCase(Locale.ENGLISH);
        host = host.toLowerCase(Locale.ENGLISH);
        return (scheme.equals("http") || scheme.equals("https"))
                && (host.equals("vk.com") || host.endsWith(".vk.com"));
    }

    private boolean isOnChat() {
        return lastUrl != null && lastUrl.startsWith("https://m.vk.com/appYOUR_VK_CHAT_APP_ID_-147071985");
    }

    private boolean isOnSupport() {
        return lastUrl != null && lastUrl.startsWith("https://m.vk.com/write-147071985?gml=1");
    }

    /**
     * Pull-to-refresh goes through reloadPage, which loads lastUrl instead of the possibly local
     * current page.
     */
    @Override
    public void onRefresh() {
        swipeRefresh.setRefreshing(true);
        reloadPage();
    }

    /**
     * Ignored while tooltips are showing. Returning false leaves no drawer entry marked as
     * selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        if (!tooltipShowing) {
            switch (item.getItemId()) {
                case R.id.action_bookmarks:
                    drawerLayout.closeDrawer(GravityCompat.END);
                    webView.loadUrl("https://m.vk.com/fave");
                    break;
                case R.id.action_chat:
                    drawerLayout.closeDrawer(GravityCompat.END);
                    // The chat dialog offers the chat app page in the WebView, with a one-time
                    // info dialog, or ChatActivity; either button dismisses it.
                    final ChatDialog dialog = new ChatDialog();
                    dialog.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switch (v.getId()) {
                                case R.id.buttonChat:
                                    webView.loadUrl("https://m.vk.com/appYOUR_VK_CHAT_APP_ID_-147071985?act=app_r");
                                    if (!chatInfoShown) {
                                        chatInfoShown = true;
                                        showChatDialog();
                                    }
                                    break;
                                case R.id.buttonFeed:
                                    startActivity(new Intent(MainActivity.this, ChatActivity.class));
                                    break;
                            }
                            dialog.dismiss();
                        }
                    });
                    dialog.show(getFragmentManager(), "chat");
                    break;
                case R.id.action_community:
                    drawerLayout.closeDrawer(GravityCompat.END);
                    webView.loadUrl("https://m.vk.com/proxyclient");
                    break;
                case R.id.action_cooperation:
                    drawerLayout.closeDrawer(GravityCompat.END);
                    webView.loadUrl("https://contact.example/cooperation");
                    if (!cooperationShown) {
                        cooperationShown = true;
                        showCooperationDialog();
                    }
                    break;
                // The logout entry shows the same exit confirmation as the back button.
                case R.id.action_logout:
                    showExitDialog();
                    break;
                case R.id.action_rate:
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.altatia.proxyclientforvk"));
                    startActivity(browserIntent);
                    break;
                case R.id.action_settings:
                    startActivity(new Intent(this, NewSettingsActivity.class));
                    break;
                case R.id.action_support:
                    drawerLayout.closeDrawer(GravityCompat.END);
                    startActivityForResult(new Intent(MainActivity.this, SupportActivity.class), RESULT_SUPPORT);
                    break;
            }
        }
        return false;
    }

    /**
     * With storage permission the document download starts and onBackPressed leaves the document
     * page. Without it only the permission request is made, and the download is not started here.
     */
    @Override
    public void onDocDownloadRequested(String url) {
        if (checkReadWritePermissions()) {
            downloadDoc(url);
            onBackPressed();
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, FILECHOOSER_RESULTCODE_READ_WRITE);
        }
    }

    /**
     * Bridge exposed to page scripts as AndroidFunction. WebView calls bridge methods on its own
     * background thread, so each method moves its UI work onto the main thread with runOnUiThread.
     */
    public class MyJavaScriptInterface {

        Context mContext;

        MyJavaScriptInterface(Context c) {
            mContext = c;
        }

        /**
         * Shows the page-supplied text as a short toast.
         */
        @JavascriptInterface
        public void showToast(final String toast) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @JavascriptInterface
        public void openAndroidDialog() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        AlertDialog.Builder myDialog = new AlertDialog.Builder(MainActivity.this);
                        myDialog.setTitle("DANGER!");
                        myDialog.setMessage("You can do what you want!");
                        myDialog.setPositiveButton("ON", null);
                        myDialog.show();
                    }
                }
            });
        }
    }

}
