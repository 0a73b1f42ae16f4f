package com.altatia.proxyclientforvk;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.altatia.proxyclientforvk.model.ProxyStorage;
import com.altatia.proxyclientforvk.stub.StubServer;
import com.altatia.proxyclientforvk.util.AuthInfo;
import com.altatia.proxyclientforvk.util.PreferenceHelper;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import rx.Scheduler;
import rx.functions.Func1;
import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;
import rx.schedulers.TestScheduler;

import static org.robolectric.Shadows.shadowOf;

/**
 * Puts the app on loopback before it starts: the proxy setting on 127.0.0.1, both servers on the
 * stub server. Background work runs at once and timers wait for {@link #advance}.
 */
public final class TestSupport {
    public static final String TOKEN = "token-of-ivan";
    public static final long USER_ID = 1001;

    private static TestScheduler time;

    public static StubServer useStubServer() {
        StubServer server = StubServer.get();
        server.reset();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(ProxyStorage.KEY_HOST, "127.0.0.1")
                .putString(ProxyStorage.KEY_PORT, "3128")
                .putString(PreferenceHelper.KEY_API_URL, server.apiUrl())
                .putString(PreferenceHelper.KEY_SERVER_URL, server.serverUrl())
                .commit();
        AuthInfo.getInstance().setProfile(null);
        ProxyClient.nextOpenUrl = null;

        time = new TestScheduler();
        final Func1<Scheduler, Scheduler> now = new Func1<Scheduler, Scheduler>() {
            @Override
            public Scheduler call(Scheduler scheduler) {
                return Schedulers.immediate();
            }
        };
        RxJavaHooks.reset();
        RxJavaHooks.setOnIOScheduler(now);
        RxJavaHooks.setOnNewThreadScheduler(now);
        RxJavaHooks.setOnComputationScheduler(new Func1<Scheduler, Scheduler>() {
            @Override
            public Scheduler call(Scheduler scheduler) {
                return time;
            }
        });
        return server;
    }

    public static void logIn() {
        AuthInfo.getInstance().update(TOKEN, USER_ID);
    }

    /**
     * Runs what is due on the main thread.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the app's timers on by that many seconds, then runs what is due.
     */
    public static void advance(long seconds) {
        time.advanceTimeBy(seconds, TimeUnit.SECONDS);
        idle();
    }
}
