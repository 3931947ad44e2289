/*
 * Wraps a VideoView with a seek bar and an elapsed/total time label, inflated from a layout, and
 * provides start, pause, seek and release calls. Progress is kept in thousandths of the duration.
 * A self-reposting runnable refreshes the bar and label every 300 ms while the video plays and the
 * user is not dragging, and dragging seeks the video directly. startPlayback starts that loop,
 * which ends on its own once playback stops. On completion the video rewinds to the start and the
 * owner's callback fires; release stops playback and the timer and detaches the view.
 */
package com.dranozo.note.android.phone.image_view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dranozo.note.android.phone.R;

import java.util.Locale;

public class MyVideoView extends ConstraintLayout {
    public SeekBar seekBar;
    public TextView timeView;
    /**
     * True while the user holds the seek bar, so the timer does not overwrite the thumb position.
     */
    public boolean seeking = false;
    public CompletionListener callback;

    public interface CompletionListener {
        public void onCompletion();
    }

    public MyVideoView(Context context, CompletionListener callback) {
        this( context, null, callback);
    }
    public VideoView videoView;
    public MyVideoView(Context context, AttributeSet attrs, CompletionListener callback) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.my_video_view, this, true);
        this.callback = callback;
        videoView = findViewById(R.id.video_view);
        seekBar = findViewById(R.id.seek_bar);
        timeView = findViewById(R.id.tv_time);


        // 拖动进度条相关逻辑
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    int total = videoView.getDuration();
                    if (total > 0) {
                        // Converts thousandths of the duration to milliseconds through long, so
                        // large durations cannot overflow int. Progress 250 on a 90,000 ms video
                        // seeks to 22,500 ms, shown as "00:22 / 01:30".
                        int seekTo = (int)((long) total * progress / 1000L);
                        videoView.seekTo(seekTo);
                        timeView.setText(formatTime(seekTo) + " / " + formatTime(total));
                    }
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { seeking = true; }
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                seeking = false;
                // Removing the callback before posting keeps a single progress loop running after
                // the drag ends.
                removeCallbacks(updateProgress);
                post(updateProgress);
            }
        });

        videoView.setOnPreparedListener(mp -> {
        });

        videoView.setOnCompletionListener(mp -> {
            // 自动停留第一帧
            videoView.seekTo(0);
            seekBar.setProgress(0);
            timeView.setText(formatTime(0) + " / " + formatTime(videoView.getDuration()));
            if (this.callback != null){
                this.callback.onCompletion();
            }
        });

    }

    public static String formatTime(int ms) {
        return formatDuration(ms);
    }

    public static String formatDuration(int durationMs) {
        // Whole seconds are truncated and minutes are not capped at 59: 125,400 ms gives "02:05",
        // and 3,700,000 ms gives "61:40".
        int totalSeconds = durationMs / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    public void setVideoURI(Uri uri) {
        videoView.setVideoURI(uri);
    }

    public boolean isPlaying2() {
        return videoView.isPlaying();
    }

    public void pausePlayback() {
        // Pausing a video that is not playing does nothing, so the change hook is not called.
        if (!videoView.isPlaying()) return;
        videoView.pause();
        onPlaybackChanged();
    }

    public void startPlayback() {
        videoView.start();
        onPlaybackChanged();
        post(updateProgress);
    }

    public final Runnable updateProgress = new Runnable() {
        @Override
        public void run() {
            // When playback has stopped or the user is seeking, the runnable does not repost
            // itself, and the loop ends until it is posted again.
            if (!seeking && videoView.isPlaying()) {
                int pos = (int)videoView.getCurrentPosition();
                int duration = (int)videoView.getDuration();
                if (duration > 0) {
                    // Uses the same thousandths scale as the seek conversion: 45,000 ms of 90,000
                    // gives 500.
                    seekBar.setProgress((int)(1000L * pos / duration)); // 放大进度条
                    timeView.setText(formatTime(pos) + " / " + formatTime(duration));
                }
                postDelayed(this, 300);
            }
        }
    };
    public void onPlaybackChanged(){

    }

    public void release() {
        if (videoView != null) {
            videoView.stopPlayback();
            videoView.suspend();
        }
        removeCallbacks(updateProgress); // 停定时器，防泄漏
        callback = null;
        if (seekBar != null) seekBar.setOnSeekBarChangeListener(null);
        if (videoView != null) {
            videoView.setOnPreparedListener(null);
            videoView.setOnCompletionListener(null);
            videoView.setOnErrorListener(null);
        }
        // Also detaches from its parent, so the pager's own removeView afterwards has nothing left
        // to remove.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
