/*
 * Dialog that plays one audio file given by path, with play/pause, a seek bar in milliseconds, a
 * time label and a delete that asks for confirmation. onCreateView binds the views, then prepares
 * and starts the MediaPlayer. mProgressTask refreshes the progress every 300 ms while playing. The
 * player is paused in onPause and released on delete and in onDestroyView. The helpers check
 * mPlayer for null because preparation may have failed.
 */
package com.dranozo.note.android.phone.utils;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dranozo.note.android.phone.R;

import java.io.File;
import java.util.Locale;

/**
 * 语音录音播放窗口：播放/暂停、进度拖动、删除录音文件
 */
public class MediaPlayFragment extends DialogFragment implements View.OnClickListener {
    private static final String KEY_FILE_PATH = "filePath";
    private static final String KEY_TITLE = "title";

    /**
     * Kept only in this field, not in the arguments, so after the system recreates the fragment
     * through the empty constructor it stays null until setListener is called.
     */
    private OnSpeechFileDelListener mListener;
    private MediaPlayer mPlayer;
    private ImageView mImgPlay;
    private SeekBar mSeekBar;
    private TextView mTxtTime;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself only while playing, so pausing or completion ends the loop and play starts
     * it again.
     */
    private final Runnable mProgressTask = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            if (mPlayer != null && mPlayer.isPlaying()) mHandler.postDelayed(this, 300);
        }
    };

    /**
     * Empty constructor for the framework to re-create the fragment; newInstance passes the path
     * and title through the arguments.
     */
    public MediaPlayFragment() {
    }

    public static MediaPlayFragment newInstance(String filePath, String title, OnSpeechFileDelListener listener) {
        MediaPlayFragment fragment = new MediaPlayFragment();
        Bundle args = new Bundle();
        args.putString(KEY_FILE_PATH, filePath);
        args.putString(KEY_TITLE, title);
        fragment.setArguments(args);
        fragment.mListener = listener;
        return fragment;
    }

    public void setListener(OnSpeechFileDelListener listener) {
        mListener = listener;
    }

    private String getFilePath() {
        return getArguments() == null ? null : getArguments().getString(KEY_FILE_PATH);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.media_play_fragment, container, false);
        // The title falls back to an empty string when there are no arguments or no title.
        String title = getArguments() == null ? "" : getArguments().getString(KEY_TITLE, "");
        ((TextView) view.findViewById(R.id.txtTitle)).setText(title);
        mImgPlay = view.findViewById(R.id.imgPlay);
        mSeekBar = view.findViewById(R.id.seekBar);
        mTxtTime = view.findViewById(R.id.txtTime);
        mImgPlay.setOnClickListener(this);
        view.findViewById(R.id.imgDel).setOnClickListener(this);
        view.findViewById(R.id.imgClose).setOnClickListener(this);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; progress set by updateProgress arrives with fromUser
                // false, so it does not feed back into the player.
                if (fromUser && mPlayer != null) mPlayer.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Runs after the views are bound, since preparing and playing update mImgPlay and
        // mSeekBar.
        preparePlayer();
        return view;
    }

    private void preparePlayer() {
        String path = getFilePath();
        // A missing path or file shows a toast and leaves mPlayer null, so the dialog stays open
        // but its play and seek controls do nothing.
        if (path == null || !new File(path).exists()) {
            Toast.makeText(getContext(), R.string.noHasData, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            mPlayer = new MediaPlayer();
            mPlayer.setDataSource(path);
            // On completion the icon goes back to play and the position rewinds to 0, so the next
            // play starts over.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mImgPlay.setImageResource(R.drawable.ic_play);
                    mp.seekTo(0);
                    updateProgress();
                }
            });
            // Synchronous prepare; the duration is only known after it and becomes the seek bar's
            // range in milliseconds.
            mPlayer.prepare();
            mSeekBar.setMax(mPlayer.getDuration());
            updateProgress();
            play();
        } catch (Exception e) {
            e.printStackTrace();
            // Releasing on failure leaves mPlayer null, so later calls do nothing.
            releasePlayer();
            Toast.makeText(getContext(), R.string.playFail, Toast.LENGTH_SHORT).show();
        }
    }

    private void play() {
        if (mPlayer == null) return;
        mPlayer.start();
        mImgPlay.setImageResource(R.drawable.ic_pause);
        mHandler.post(mProgressTask);
    }

    private void pause() {
        if (mPlayer == null) return;
        mPlayer.pause();
        mImgPlay.setImageResource(R.drawable.ic_play);
    }

    private void updateProgress() {
        // Does nothing without a player or before the views are bound.
        if (mPlayer == null || mTxtTime == null) return;
        int pos = mPlayer.getCurrentPosition();
        mSeekBar.setProgress(pos);
        mTxtTime.setText(formatTime(pos) + " / " + formatTime(mPlayer.getDuration()));
    }

    private static String formatTime(int millis) {
        // Negative values count as 0, and minutes are not capped at 59; e.g. 125000 ms is 125 s,
        // shown as 02:05.
        int seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    private void releasePlayer() {
        // Removes the pending progress task first so it cannot read a released player.
        mHandler.removeCallbacks(mProgressTask);
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * 删除录音文件（先确认）
     */
    private void delFile() {
        new AlertDialog.Builder(requireContext())
                .setMessage(getString(R.string.delSpeechMsg))
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The player is released before the file is deleted, and the listener gets
                        // the path whatever the delete returns.
                        releasePlayer();
                        String path = getFilePath();
                        if (path != null) new File(path).delete();
                        if (mListener != null) mListener.onSpeechFileDel(path);
                        dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.imgPlay) {
            if (mPlayer == null) return;
            if (mPlayer.isPlaying()) {
                pause();
            } else {
                play();
            }
        } else if (id == R.id.imgDel) {
            delFile();
        } else if (id == R.id.imgClose) {
            dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing here also ends the progress loop, since the task re-posts only while playing.
        pause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        releasePlayer();
    }

    public interface OnSpeechFileDelListener {
        void onSpeechFileDel(String fileUrl);
    }
}
