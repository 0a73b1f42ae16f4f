package com.altatia.proxyclientforvk.push;

import android.content.Intent;

import com.altatia.proxyclientforvk.TestSupport;
import com.onesignal.OneSignal;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Before
    public void setUp() {
        TestSupport.useStubServer();
    }

    @Test
    public void oneSignalOpenShowsItsLink() throws Exception {
        JSONObject payload = new JSONObject().put("custom", new JSONObject().put("i", "n1").put("u", "https://m.vk.com/proxyclient"));
        OneSignal.handleNotificationOpen(RuntimeEnvironment.getApplication(), new JSONArray().put(payload), false, "n1");
        TestSupport.idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://m.vk.com/proxyclient", intent.getStringExtra("extraUrl"));
    }
}
