/*
 * Wraps one MediaPlayer tied to a message id. The player is usable only after the constructor or
 * setPlayer has set it. While it plays, a Timer passes the player to the callback, and both
 * completion and pause stop that timer. stopPlaying releases the player, and the object then stays
 * idle until setPlayer is called again.
 */
package com.oblezo.android.pico.contentsharing;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.SeekBar;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Plays an audio note (or drives the player of a video) of a chat message: play/pause on one call,
 * a seek bar that follows the position and moves it, and a callback with the position every 100 ms.
 */
public class CSAudioPlayer {

	public interface AudioPlayerCallBack {
		void onUpdate(MediaPlayer mediaPlayer);

		void onSeekUpdate(int mSecond);

		void onCompletion();
	}

	private MediaPlayer player;
	private AudioPlayerCallBack callBack;
	private long messageId;
	/**
	 * True from setPlayer until stopPlaying. isReady also needs a non-null player.
	 */
	private boolean ready;
	/**
	 * Set only while playing. Pause, completion, goToStart and stopPlaying cancel it.
	 */
	private Timer timer;

	/**
	 * Leaves the object not ready until setPlayer is called.
	 */
	public CSAudioPlayer() {
	}

	public CSAudioPlayer(Context context, Uri uri, long messageId, AudioPlayerCallBack callBack) {
		this.messageId = messageId;
		this.callBack = callBack;
		// MediaPlayer.create returns null when it cannot prepare the uri. The object then stays
		// not ready, every play or seek call does nothing, and getDuration returns 0.
		MediaPlayer mp = MediaPlayer.create(context, uri);
		if (mp != null) {
			setPlayer(mp);
		}
	}

	public void setPlayer(MediaPlayer mediaPlayer) {
		player = mediaPlayer;
		// The player is taken as already prepared, as MediaPlayer.create returns it.
		ready = true;
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopTimer();
				if (callBack != null) {
					callBack.onCompletion();
				}
			}
		});
	}

	public void setCallBack(AudioPlayerCallBack callBack) {
		this.callBack = callBack;
	}

	public long getMessageId() {
		return messageId;
	}

	public boolean isReady() {
		return ready && player != null;
	}

	public boolean isPlaying() {
		return isReady() && player.isPlaying();
	}

	public int getDuration() {
		return isReady() ? player.getDuration() : 0;
	}

	/** Plays, or pauses when playing. */
	public void startPlaying() {
		if (!isReady()) {
			return;
		}
		if (player.isPlaying()) {
			player.pause();
			stopTimer();
		} else {
			player.start();
			// A fresh Timer is made on each start because a cancelled Timer cannot be reused.
			// Pausing cancels it, so at most one runs.
			timer = new Timer("audio position");
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					// Callbacks run on the timer thread, not the UI thread. The lock is shared
					// with stopPlaying, so the player cannot be released between the isPlaying
					// check and onUpdate.
					synchronized (CSAudioPlayer.this) {
						if (callBack != null && isPlaying()) {
							callBack.onUpdate(player);
						}
					}
				}
			}, 0, 100);
		}
	}

	public void stopPlaying() {
		stopTimer();
		synchronized (this) {
			if (player != null) {
				player.release();
				player = null;
			}
			ready = false;
		}
	}

	public void goToStart() {
		if (isReady()) {
			if (player.isPlaying()) {
				player.pause();
				stopTimer();
			}
			player.seekTo(0);
		}
	}

	public void seekTo(int mSecond) {
		if (isReady()) {
			player.seekTo(mSecond);
		}
	}

	public void setSeekBar(SeekBar seekBar) {
		// The maximum is the duration at the time of this call; it is 0 while not ready.
		seekBar.setMax(getDuration());
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Only user drags seek the player, so progress the code sets on the bar does not
				// loop back into seekTo.
				if (fromUser) {
					seekTo(progress);
					if (callBack != null) {
						callBack.onSeekUpdate(progress);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}
		});
	}

	private void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
