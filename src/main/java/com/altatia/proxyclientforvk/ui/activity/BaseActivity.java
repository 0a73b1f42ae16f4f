/*
 * Holds behaviour shared by the app's activities: resume tracking, home-button handling, runtime
 * permission checks, deferred fragment replacement and status bar colouring. onResume and onPause
 * keep a resumed flag and a resume timestamp in whole seconds, which isResume and
 * getSecondsToLastResume read. Each permission check returns true at once below API 23, where
 * needPermissions is false; otherwise it asks ContextCompat whether the permission is granted.
 */
package com.altatia.proxyclientforvk.ui.activity;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.altatia.proxyclientforvk.R;

/**
 * BaseActivity
 * Provides standard functionality for every necessary activity
 */

public class BaseActivity extends AppCompatActivity {

    /**
     * True between onResume and onPause; read through isResume.
     */
    private boolean resumed = false;
    /**
     * Seconds since the epoch at the latest onResume; 0 until the first resume.
     */
    private long lastResumeTime;

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        lastResumeTime = System.currentTimeMillis() / 1000L;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    public boolean isResume() {
        return resumed;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == android.R.id.home) {
            // handle close button click here
            onBackPressed();
            // The home item is routed to onBackPressed, and false is returned without calling
            // super.
            result = false;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    protected int getSecondsToLastResume() {
        long time = System.currentTimeMillis() / 1000L;
        // Before any resume this returns 0. For example, resumed at 1000 s and called at 1045 s
        // gives 45. The value keeps growing while paused, because only onResume resets the
        // timestamp.
        return lastResumeTime == 0 ? 0 : (int) (time - lastResumeTime);
    }

    /**
     * Checks if WRITE_EXTERNAL_STORAGE has been granted by user
     */
    protected boolean checkReadWritePermissions() {
        // Below API 23 permissions are granted at install time, so nothing needs checking.
        if (!needPermissions())
            return true;

        int res2 = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int res3 = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (res2 != PackageManager.PERMISSION_GRANTED || res3 != PackageManager.PERMISSION_GRANTED)
            return false;
        else
            return true;
    }

    protected boolean checkCameraPermissions() {
        if (!needPermissions())
            return true;

        int res = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA);

        if (res != PackageManager.PERMISSION_GRANTED)
            return false;
        else
            return true;
    }

    /**
     * Checks whether permissions have to be requested at runtime
     */
    protected boolean needPermissions() {
        //needed for android 6.0 and above
        if (Build.VERSION.SDK_INT >= 23)
            return true;
        else
            return false;
    }

    protected boolean checkMicPermissions() {
        if (!needPermissions())
            return true;

        int res = ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO);

        if (res != PackageManager.PERMISSION_GRANTED)
            return false;
        else
            return true;
    }

    /**
     * Changes fragment safely
     */
    protected void replaceFragment(final Fragment fragment) {
        final FragmentTransaction fTrans = getFragmentManager().beginTransaction();
        // The simple class name is used as the tag, so findFragmentByTag can later locate the
        // fragment by its class name.
        fTrans.replace(R.id.container, fragment, fragment.getClass().getSimpleName());
        fTrans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        Handler handler = new Handler();
        // The commit is posted to the calling thread's looper and runs after the current message.
        // commitAllowingStateLoss avoids an exception if the state has been saved by then, but
        // that change may then not be restored.
        handler.post(new Runnable() {
            @Override
            public void run() {
                fTrans.commitAllowingStateLoss();
            }
        });
    }

    /**
     * Colorizes the status bar on devices with API Level >= 21
     *
     * @param id color resource id
     */
    protected void setStatusBarColor(@ColorRes int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // The translucent flag must be off and the bar-background flag on for
            // setStatusBarColor to have any effect. Below API 21 nothing is changed.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, id));
        }
    }
}
