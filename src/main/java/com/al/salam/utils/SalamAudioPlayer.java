/*
 * Plays one audio file at a time through a single shared instance and shows an animated dialog
 * while it plays. Finishing playback or dismissing the dialog ends both the sound and the
 * animation.
 */
package com.al.salam.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.al.salam.widget.AudioAnimDialog;

import java.io.IOException;

public class SalamAudioPlayer {
	private AudioAnimDialog mDialog;
	private MediaPlayer mMediaPlayer;
	private static SalamAudioPlayer sPlayer;
	
	public static SalamAudioPlayer getInstance() {
		if (sPlayer == null) {
			sPlayer = new SalamAudioPlayer();
		}
		return sPlayer;
	}
	
	public void playAudio(Context context, String filePath) {
		// Starting new audio first stops whatever is playing, so clips do not overlap.
		stopAudio();
		
		mMediaPlayer = new MediaPlayer(); 
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
			mMediaPlayer.setDataSource(filePath);
			// prepare is synchronous, so this call blocks until the file is ready; on failure the
			// player is released and no dialog appears.
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			
			showAudioAnim(context);
		} catch (IOException e) {
			e.printStackTrace();
			mMediaPlayer.release();
			mMediaPlayer = null;
			return;
		}
        
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog.stopAnim();
					mDialog = null;
				}
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
        
        });
	}
	
	public void stopAudio() {
		// Only a player that is currently playing is stopped and released here.
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
	
	private void showAudioAnim(Context context) {
		mDialog = new AudioAnimDialog(context);
		// Touching outside the dialog dismisses it, which stops the audio through the listener
		// below.
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.show();
		mDialog.startAnim();
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				stopAudio();
				
				if (mDialog != null) {
					mDialog.stopAnim();
				}
				
				mDialog = null;
			}
		});
	}
}
