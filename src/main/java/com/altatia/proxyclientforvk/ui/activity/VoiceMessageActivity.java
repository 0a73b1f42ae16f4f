/*
 * One button drives a two-state recorder: while recorder is null a tap starts recording into a
 * fixed cache file, otherwise it stops, disables the button and calls send. send chains four
 * requests, getUploadServer, uploadFile, saveDoc and sendMessage, each started only after the
 * previous one emits. Any failure ends in one error handler that re-enables the button for another
 * try. onStop releases an active recorder so the microphone is not held in the background.
 */
package com.altatia.proxyclientforvk.ui.activity;

import android.Manifest;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.Button;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.altatia.proxyclientforvk.R;
import com.altatia.proxyclientforvk.model.FileUploadResponse;
import com.altatia.proxyclientforvk.model.GetServerResponse;
import com.altatia.proxyclientforvk.model.ResponseArrayWrapper;
import com.altatia.proxyclientforvk.model.ResponseWrapper;
import com.altatia.proxyclientforvk.model.VoiceMessage;
import com.altatia.proxyclientforvk.network.WebService;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Records a voice message and sends it to the peer in the extra "extraUserId": the recording is
 * uploaded as a VK document and sent as the message's attachment.
 */
public class VoiceMessageActivity extends BaseActivity {

    @BindView(R.id.buttonRecord)
    Button buttonRecord;

    /**
     * Non-null exactly while recording, and the button's meaning follows from it.
     */
    private MediaRecorder recorder;
    /**
     * Same file for every recording, so each new one overwrites the last.
     */
    private File file;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_message);
        ButterKnife.bind(this);
        file = new File(getCacheDir(), "voice_message.m4a");
    }

    @OnClick(R.id.buttonRecord)
    public void onRecordClick() {
        if (!checkMicPermissions()) {
            // This tap only asks for the permission and records nothing.
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 0);
        } else if (recorder == null) {
            // MediaRecorder needs this order: source, then format, then encoder and output file,
            // then prepare and start.
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(file.getPath());
            try {
                recorder.prepare();
                recorder.start();
                buttonRecord.setText(R.string.stop_and_send);
            } catch (IOException e) {
                e.printStackTrace();
                // A failed prepare or start drops the recorder, so the next tap begins from
                // scratch; the button keeps its record label.
                recorder.release();
                recorder = null;
            }
        } else {
            recorder.stop();
            recorder.release();
            recorder = null;
            // Stays disabled until the send finishes or fails, so no new recording can overwrite
            // the file being uploaded.
            buttonRecord.setEnabled(false);
            send();
        }
    }

    private void send() {
        // A missing extra gives null, and Retrofit then leaves peer_id out of the request.
        final String peerId = getIntent().getStringExtra("extraUserId");
        WebService.service.getUploadServer()
                .flatMap(new Func1<ResponseWrapper<GetServerResponse>, Observable<FileUploadResponse>>() {
                    @Override
                    public Observable<FileUploadResponse> call(ResponseWrapper<GetServerResponse> server) {
                        // The file is read when the request body is written, on the io thread,
                        // after recording has stopped.
                        return WebService.service.uploadFile(server.getResponse().getUploadUrl(),
                                MultipartBody.Part.createFormData("file", file.getName(),
                                        RequestBody.create(MediaType.parse("audio/mp4"), file)));
                    }
                })
                .flatMap(new Func1<FileUploadResponse, Observable<ResponseArrayWrapper<VoiceMessage>>>() {
                    @Override
                    public Observable<ResponseArrayWrapper<VoiceMessage>> call(FileUploadResponse upload) {
                        return WebService.service.saveDoc(upload.getFile());
                    }
                })
                .flatMap(new Func1<ResponseArrayWrapper<VoiceMessage>, Observable<ResponseWrapper<Integer>>>() {
                    @Override
                    public Observable<ResponseWrapper<Integer>> call(ResponseArrayWrapper<VoiceMessage> saved) {
                        // Only the first saved document is used; an empty list throws, and RxJava
                        // routes that to the error handler.
                        VoiceMessage voiceMessage = saved.getResponse().get(0);
                        // The null text is omitted, so the message is the attachment alone; owner
                        // 5 and media 7 give "doc5_7". The random id lies between 0 and
                        // Integer.MAX_VALUE - 1.
                        return WebService.service.sendMessage(peerId, null, String.valueOf(new Random().nextInt(Integer.MAX_VALUE)),
                                "doc" + voiceMessage.getOwnerId() + "_" + voiceMessage.getMediaId());
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ResponseWrapper<Integer>>() {
                    @Override
                    public void call(ResponseWrapper<Integer> sent) {
                        Toast.makeText(VoiceMessageActivity.this, R.string.voice_sent, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                        Toast.makeText(VoiceMessageActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                        buttonRecord.setText(R.string.record);
                        buttonRecord.setEnabled(true);
                    }
                });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving while recording releases the recorder without stop, so that recording is neither
        // finished nor sent.
        if (recorder != null) {
            recorder.release();
            recorder = null;
            buttonRecord.setText(R.string.record);
        }
    }
}
