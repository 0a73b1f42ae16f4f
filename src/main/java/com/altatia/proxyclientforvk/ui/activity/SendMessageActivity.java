/*
 * Shows a screen for writing a message and sending it through WebService. With the "extraAsk"
 * extra set, it becomes a question form with its own button label and hint. Otherwise it shows the
 * incoming message from the extras and, when "extraId" is present, fetches that message's full
 * body to replace the shown text. Tapping the button sends the typed text to "extraUserId" with
 * "extraRandomId". On success every notification of the app is cleared and the screen closes; on
 * failure the form comes back and notifications are still cleared.
 */
package com.altatia.proxyclientforvk.ui.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.picasso.Picasso;
import com.altatia.proxyclientforvk.R;
import com.altatia.proxyclientforvk.model.MessagesResponse;
import com.altatia.proxyclientforvk.model.ResponseWrapper;
import com.altatia.proxyclientforvk.network.WebService;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class SendMessageActivity extends AppCompatActivity {

    /**
     * Filled by ButterKnife.bind in onCreate, which has to run after setContentView so these ids
     * exist.
     */
    @BindView(R.id.editTextMessage)
    EditText editTextMessage;
    @BindView(R.id.buttonReply)
    Button buttonReply;

    @BindView(R.id.name)
    TextView name;
    @BindView(R.id.photo)
    ImageView photo;
    @BindView(R.id.text)
    TextView text;
    @BindView(R.id.messageInContainer)
    View messageInContainer;
    @BindView(R.id.loading)
    View loading;
    @BindView(R.id.main)
    View main;
    @BindView(R.id.layoutInput)
    TextInputLayout inputLayout;

    /**
     * Chooses between question mode and reply mode; it stays false when the extra is missing.
     */
    private boolean ask = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_message);

        ButterKnife.bind(this);

        if (getIntent() != null) {
            ask = getIntent().getBooleanExtra("extraAsk", false);
        }
        if (ask) {
            buttonReply.setText("Задать вопрос");
            inputLayout.setHint("Введите ваш вопрос");
        } else {
            //load the message body by id and show it
            String id = getIntent().getStringExtra("extraId");
            if (!TextUtils.isEmpty(id)) {
                // The fetched body replaces the text from "extraMessage" when it arrives
                // non-empty, and scrolling is enabled for long bodies. A failed request is only
                // logged, leaving the extras' text.
                WebService.service.getMessage(id).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<ResponseWrapper<MessagesResponse>>() {
                    @Override
                    public void call(ResponseWrapper<MessagesResponse> messagesResponseResponseWrapper) {
                        // An empty items list or a missing field throws here and is only logged,
                        // so the shown text stays unchanged.
                        try {
                            final String mess = messagesResponseResponseWrapper.getResponse().getItems().get(0).getBody();
                            if (!TextUtils.isEmpty(mess)) {
                                text.setMovementMethod(new ScrollingMovementMethod());
                                text.setText(mess);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
            }

            final String textMessage = getIntent().getStringExtra("extraMessage");
            String name = getIntent().getStringExtra("extraName");
            final String photoUrl = getIntent().getStringExtra("extraPhoto");
            // With this fallback the name is never empty, so the check below depends only on the
            // message text.
            if (TextUtils.isEmpty(name)) {
                name = getString(R.string.app_name);
            }
            // Without message text the incoming-message container keeps the visibility set in the
            // layout.
            if (!TextUtils.isEmpty(textMessage) && !TextUtils.isEmpty(name)) {
                messageInContainer.setVisibility(View.VISIBLE);
                text.setText(textMessage);
                this.name.setText(name);
                if (TextUtils.isEmpty(photoUrl)) {
                    photo.setImageResource(R.mipmap.ic_launcher);
                } else {
                    Picasso.with(this).load(photoUrl).fit().centerCrop().into(photo);
                }
            }
        }


    }

    /**
     * Called through ButterKnife's click binding, not from code here.
     */
    @SuppressWarnings("unused")
    @OnClick(R.id.buttonReply)
    public void onReplyClick() {
        // Empty input closes the screen without sending. Text made only of spaces still counts as
        // input and is sent.
        if (editTextMessage.getText().toString().length() > 0) {
            loading.setVisibility(View.VISIBLE);
            main.setVisibility(View.GONE);
            // A missing user id gives -1, which is sent as "-1".
            String userId = String.valueOf(getIntent().getLongExtra("extraUserId", -1));
            WebService.service.sendMessage(userId, editTextMessage.getText().toString(),
                    getIntent().getStringExtra("extraRandomId"), null).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<ResponseWrapper<Integer>>() {
                @Override
                public void call(ResponseWrapper<Integer> integerResponseWrapper) {
                    clearNotifications();
                    finish();
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    throwable.printStackTrace();
                    // The form is shown again with the typed text kept, so the user can retry.
                    loading.setVisibility(View.GONE);
                    main.setVisibility(View.VISIBLE);
                    clearNotifications();

                }
            });
        } else {
            finish();
        }
    }

    private void clearNotifications() {
        // cancelAll removes all notifications this app has posted, not just the one for this
        // message. A SecurityException from it is logged and ignored.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            notificationManager.cancelAll();
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
    }
}
