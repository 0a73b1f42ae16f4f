/*
 * Shows a grid of people fetched from WebService. The user can pay gold to add themselves, or open
 * another person's profile or message thread in MainActivity. Gold is stored in PreferenceHelper,
 * and oldGold is the last value seen. onResume uses it to congratulate the user and play a sound
 * when gold has grown, for example after WatchAdActivity. init loads the list and rebuilds the
 * adapter, and it runs again after each successful add. PeopleAdapter reports taps through
 * onPersonClick, where a null person takes the add-yourself path.
 */
package com.altatia.proxyclientforvk.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.altatia.proxyclientforvk.R;
import com.altatia.proxyclientforvk.model.Person;
import com.altatia.proxyclientforvk.model.Profile;
import com.altatia.proxyclientforvk.network.WebService;
import com.altatia.proxyclientforvk.ui.PeopleAdapter;
import com.altatia.proxyclientforvk.ui.ProfileClickDialog;
import com.altatia.proxyclientforvk.ui.component.AnotapAdsLayout;
import com.altatia.proxyclientforvk.util.AppUtil;
import com.altatia.proxyclientforvk.util.AuthInfo;
import com.altatia.proxyclientforvk.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.Locale;

import okhttp3.ResponseBody;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ChatActivity extends BaseActivity implements PeopleAdapter.OnPersonClickListener {

    @BindView(R.id.adsLayout)
    AnotapAdsLayout adsLayout;
    @BindView(R.id.buttonGold)
    View buttonGold;
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;
    @BindView(R.id.swipeRefresh)
    SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.textViewGold)
    TextView textViewGold;
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    /**
     * Set by each successful load in init and read by the duplicate check in onPersonClick.
     */
    private ArrayList<Person> people;
    /**
     * Baseline for spotting earned gold; only onResume raises it.
     */
    private int oldGold = 0;
    /**
     * One shared listener releases each player when its sound ends, so the player created for
     * every reward or successful add is freed.
     */
    private final MediaPlayer.OnCompletionListener releaseOnCompletion = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            mp.release();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        ButterKnife.bind(this);


        // When ads are hidden, the gold button is removed.
        if (AppUtil.isHideAds())
            buttonGold.setVisibility(View.GONE);

        // Read before the first onResume, so gold the user already holds does not trigger the
        // reward dialog.
        oldGold = PreferenceHelper.getInstance().getGold();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.feed);

        adsLayout.loadAds();

        init();
    }

    @Override
    protected void onResume() {
        super.onResume();

        int gold = PreferenceHelper.getInstance().getGold();
        textViewGold.setText(String.valueOf(gold));
        // Example: with a baseline of 5 and 15 stored now, the dialog shows a reward of 10 and the
        // baseline becomes 15.
        if (gold > oldGold) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.congrats)
                    .setMessage(String.format(Locale.ENGLISH, getString(R.string.you_earned), gold - oldGold))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();

            MediaPlayer mp = MediaPlayer.create(this, R.raw.success);
            mp.setOnCompletionListener(releaseOnCompletion);
            mp.start();

            oldGold = gold;
        }
    }

    @OnClick(R.id.buttonGold)
    public void onGoldClick() {
        startActivity(new Intent(this, WatchAdActivity.class));
    }

    private void init() {
        // The spinner stays on until either callback turns it off.
        swipeRefreshLayout.setRefreshing(true);

        //load users
        WebService.service.getPeople()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ArrayList<Person>>() {
                    @Override
                    public void call(ArrayList<Person> people) {
                        // Each successful load builds a new adapter and a new three-column grid
                        // layout.
                        ChatActivity.this.people = people;
                        swipeRefreshLayout.setRefreshing(false);

                        PeopleAdapter adapter = new PeopleAdapter(people);
                        adapter.setOnPersonClickListener(ChatActivity.this);

                        recyclerView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 3));
                        recyclerView.setAdapter(adapter);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                        swipeRefreshLayout.setRefreshing(false);
                        // On failure the previous list, if any, stays on screen.
                        Toast.makeText(ChatActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void onPersonClick(final Person person) {
        // The checks run in order, and the first failure stops the add: already listed, fewer than
        // 10 gold, then missing id or profile.
        if (person == null) {

            for (Person p : people)
                if (Long.valueOf(p.getId()) == AuthInfo.getInstance().getId() && AuthInfo.getInstance().getId() != 192487371) {
                    Toast.makeText(this, R.string.in_the_list_already, Toast.LENGTH_SHORT).show();
                    return;
                }

            // The gold dialog's positive button leads to the same ad screen as the gold button.
            if (PreferenceHelper.getInstance().getGold() < 10 && AuthInfo.getInstance().getId() != 192487371) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.error)
                        .setMessage(R.string.need_more_gold)
                        .setPositiveButton(R.string.earn_gold, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                onGoldClick();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                return;
            }

            if (AuthInfo.getInstance().getId() == 0 || AuthInfo.getInstance().getProfile() == null) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.error)
                        .setMessage(R.string.error_loading_profile)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return;
            }

            long id = AuthInfo.getInstance().getId();
            Profile profile = AuthInfo.getInstance().getProfile();
            // The 10 gold is taken before the request is sent, so the counter updates at once; for
            // example, 15 gold becomes 5. For the excluded id, 10 is added instead.
            if (AuthInfo.getInstance().getId() != 192487371)
                PreferenceHelper.getInstance().decreaseGold(10);
            else
                PreferenceHelper.getInstance().increaseGold(10);
            int gold = PreferenceHelper.getInstance().getGold();

            textViewGold.setText(String.valueOf(gold));

            WebService.service.addToPeople(String.valueOf(id), profile.getFirstName(), profile.getPhoto())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<ResponseBody>() {
                        @Override
                        public void call(ResponseBody responseBody) {
                            Toast.makeText(ChatActivity.this, R.string.success, Toast.LENGTH_SHORT).show();

                            MediaPlayer mp = MediaPlayer.create(ChatActivity.this, R.raw.success);
                            mp.setOnCompletionListener(releaseOnCompletion);
                            mp.start();

                            // Reloads the list so the newly added user appears in the grid.
                            init();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    });
        } else {
            // For a real person, both dialog buttons close this screen and open MainActivity with
            // an "extraUrl" extra. It points at the person's profile page or message thread, built
            // from the person's id.
            ProfileClickDialog profileDialog = new ProfileClickDialog();
            profileDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.buttonShowProfile:
                            finish();

                            Intent intent = new Intent(ChatActivity.this, MainActivity.class);
                            intent.putExtra("extraUrl", "https://m.vk.com/id" + person.getId());
                            startActivity(intent);
                            break;
                        case R.id.buttonSendMessage:
                            finish();

                            Intent messageIntent = new Intent(ChatActivity.this, MainActivity.class);
                            messageIntent.putExtra("extraUrl", "https://m.vk.com/mail?act=show&peer=" + person.getId());
                            startActivity(messageIntent);
                            break;
                    }
                }
            });

            profileDialog.show(getFragmentManager(), "profile");
        }
    }
}
