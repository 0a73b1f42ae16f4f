/*
 * Shows a PIN entry dialog that cannot be cancelled, whose PinView reports entered PINs to a
 * listener the host supplies through setOnPinEnteredListener, either before or after the view
 * exists. Its behaviour depends on the host activity. Inside MainActivity it acts as a gate: Back
 * closes the activity, and the reset link signs out and restarts the app. Elsewhere Back just
 * dismisses the dialog, and the link deletes the saved PIN or is hidden when none exists. The
 * keyboard is raised by a one-second timer started in onResume and cancelled in onPause.
 */
package com.altatia.proxyclientforvk.ui;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altatia.proxyclientforvk.R;
import com.altatia.proxyclientforvk.ui.activity.MainActivity;
import com.altatia.proxyclientforvk.ui.component.PinView;
import com.altatia.proxyclientforvk.util.AppUtil;
import com.altatia.proxyclientforvk.util.AuthInfo;
import com.altatia.proxyclientforvk.util.PreferenceHelper;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class PinCodeDialog extends DialogFragment implements View.OnClickListener {

    private PinView pinView;
    private TextView textReset;
    private View buttonBack;
    private Subscription keyboardSubscription;

    /**
     * Holds a listener supplied before onCreateView, until the PinView exists to receive it.
     */
    private PinView.OnPinEnteredListener onPinEnteredListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.MyDialogTheme);
        // Back presses and outside touches cannot dismiss it, so the dialog closes only through
        // the handlers in onClick or by the host.
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_pin, container, false);
        pinView = v.findViewById(R.id.pinView);
        // A listener set before the view was inflated was parked in the field and is applied here.
        if (onPinEnteredListener != null) {
            pinView.setOnPinEnteredListener(onPinEnteredListener);
        }
        textReset = v.findViewById(R.id.textReset);
        textReset.setOnClickListener(this);

        // Outside MainActivity the link text is replaced only when a PIN is saved. With no saved
        // PIN there is nothing to delete, so the link is hidden and its click handler removed.
        // Inside MainActivity the layout's own text stays.
        if (!(getActivity() instanceof MainActivity))
            if (!TextUtils.isEmpty(PreferenceHelper.getInstance().getPin()))
                textReset.setText(getString(R.string.delete_pin));
            else {
                textReset.setOnClickListener(null);
                textReset.setVisibility(View.GONE);
            }

        buttonBack = v.findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(this);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The keyboard appears one second after each resume, delivered on the main thread because
        // it touches the view. If onPause runs before the second is up, the timer is cancelled and
        // the keyboard is not shown.
        keyboardSubscription = Observable.timer(1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        if (pinView != null)
                            pinView.showKeyboard();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
    }

    @Override
    public void onPause() {
        super.onPause();
        keyboardSubscription.unsubscribe();
        pinView.hideKeyBoard();
    }

    public void setOnPinEnteredListener(PinView.OnPinEnteredListener onPinEnteredListener) {
        // Before onCreateView the listener is stored for later. Afterwards it goes straight to the
        // PinView and the field is left as it was.
        if (pinView == null)
            this.onPinEnteredListener = onPinEnteredListener;
        else
            pinView.setOnPinEnteredListener(onPinEnteredListener);
    }

    public void clearPin() {
        // Needs the view to exist, since pinView is assigned only in onCreateView.
        pinView.setPin(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonBack:
                // In MainActivity the dialog guards the whole screen, so backing out finishes the
                // activity instead of revealing it.
                if (getActivity() instanceof MainActivity)
                    getActivity().finish();
                else
                    dismiss();
                break;
            case R.id.textReset:
                if (getActivity() instanceof MainActivity) {
                    // Push unregistration runs first, using the current auth token. The PIN and
                    // cookies are then cleared before the app restarts.
                    AppUtil.unregisterPushes(getActivity(), AuthInfo.getInstance().getToken());
                    PreferenceHelper.getInstance().setPin(null);
                    AppUtil.clearCookies(getActivity());

                    AppUtil.restart(getActivity());
                } else {
                    // Outside MainActivity a reset only deletes the saved PIN and closes the
                    // dialog.
                    PreferenceHelper.getInstance().setPin(null);
                    dismiss();
                }
                break;
        }
    }
}
