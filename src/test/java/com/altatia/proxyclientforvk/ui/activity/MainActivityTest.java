package com.altatia.proxyclientforvk.ui.activity;

import android.widget.TextView;

import com.altatia.proxyclientforvk.R;
import com.altatia.proxyclientforvk.TestSupport;
import com.altatia.proxyclientforvk.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.altatia.proxyclientforvk.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.useStubServer();
    }

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private String header(MainActivity activity, int id) {
        return ((TextView) activity.navigationView.getHeaderView(0).findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartOpensTheLoginPage() {
        MainActivity activity = start();
        assertTrue(shadowOf(activity.webView).getLastLoadedUrl().startsWith("https://oauth.vk.com/authorize?"));
        assertEquals(1, server.count("track_visitor"));
    }

    @Test
    public void storedLoginFillsTheHeaderAndOpensTheFeed() {
        TestSupport.logIn();
        MainActivity activity = start();
        assertEquals("https://m.vk.com/feed", shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals("Иван Петров", header(activity, R.id.textName));
        assertEquals("id1001", header(activity, R.id.textId));
    }
}
