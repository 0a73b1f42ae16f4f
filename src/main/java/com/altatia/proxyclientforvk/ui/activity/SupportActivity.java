/*
 * Builds the FAQ screen at runtime: it fetches a QuestionsResponse from the server, sets the intro
 * text and, for each entry, appends a bold question view and then its answer to layoutQuestions.
 * The loading view hides whether the fetch succeeds or fails; a failure leaves the list empty and
 * only logs the error.
 */
package com.altatia.proxyclientforvk.ui.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.altatia.proxyclientforvk.R;
import com.altatia.proxyclientforvk.model.Question;
import com.altatia.proxyclientforvk.model.QuestionsResponse;
import com.altatia.proxyclientforvk.network.WebService;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Answers to frequent questions from the app's server. Asking one returns RESULT_OK, and
 * MainActivity opens the question form.
 */
public class SupportActivity extends BaseActivity {

    @BindView(R.id.textIntro)
    TextView textIntro;
    @BindView(R.id.layoutQuestions)
    LinearLayout layoutQuestions;
    @BindView(R.id.loading)
    View loading;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        ButterKnife.bind(this);

        // Fetched on the io scheduler and delivered on the main thread, since both callbacks touch
        // views.
        WebService.service.getQuestions()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<QuestionsResponse>() {
                    @Override
                    public void call(QuestionsResponse questionsResponse) {
                        loading.setVisibility(View.GONE);
                        textIntro.setText(questionsResponse.getIntro());
                        // A null question list shows only the intro; an empty one adds nothing.
                        if (questionsResponse.getQuestions() != null)
                            for (Question question : questionsResponse.getQuestions()) {
                                addText(question.getText()).setTypeface(Typeface.DEFAULT_BOLD);
                                addText(question.getAnswer());
                            }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                        loading.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Each call appends to the end of layoutQuestions, so views appear in call order: question,
     * then answer.
     */
    private TextView addText(String text) {
        TextView textView = new TextView(this);
        textView.setText(text);
        // The 16 is raw pixels, not density-independent units, and separates each entry from the
        // one above.
        textView.setPadding(0, 16, 0, 0);
        layoutQuestions.addView(textView);
        return textView;
    }

    @OnClick(R.id.buttonAsk)
    public void onAskClick() {
        // Only this button sets RESULT_OK; leaving with back gives the default cancelled result.
        setResult(RESULT_OK);
        finish();
    }
}
