/*
 * Composite player control that inflates a layout holding play, previous and next buttons, title,
 * artist and time labels, an ArcSeekBar and an AlbumArtRotateView, and drives the AudioPlayer2
 * given to loadTrack. loadTrack comes first: it stores the player, sets duration, album art and
 * labels, and marks the view loaded. The play, pause and seek actions then call that player. Play
 * and pause swap the button icon and its tag, spin or stop the cover, and start or stop a Handler
 * runnable that moves the seek bar and time label once a second. Seek-bar drags, taps and button
 * clicks feed back into seeking, play and pause, and play-state changes go to an optional
 * PlayStateListener.
 */
package incredible.apps.mp3videoconverter.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import incredible.apps.mp3videoconverter.pro.R;

public class MusicPlayerView extends LinearLayout implements
		View.OnClickListener, ArcSeekBar.OnSeekBarChangeListener {

	public interface PlayStateListener {
		public void onPlayStateChanged(boolean isPlaying);
	}

	private ImageView nextButton;

	private ImageView prevButton;

	private ImageView playButton;

	private TextView totalDurationView;

	private TextView currentDurationView;

	private ArcSeekBar progressBar;

	private AlbumArtRotateView albumArt;

	private TextView artistView;
	private AudioPlayer2 player;

	private PlayStateListener playStateListener;
	private Handler handler = new Handler();

	/**
	 * Reschedules itself every 1000 ms only while a track is loaded and playing, so the chain ends
	 * once playback halts; showPausedState also removes it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (loaded && player != null && player.isPlaying()) {

				int curPos = player.getCurrentPosition();
				updateCurrentPosition(curPos);
				handler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Set by loadTrack and cleared by stopPlayback; the progress updater and the play button in
	 * onClick check it.
	 */
	private boolean loaded;
	
	private TextView titleView;

	public MusicPlayerView(Context context) {
		super(context);
		initViews();
	}

	public MusicPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	@TargetApi(11)
	public MusicPlayerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	private void initViews() {
		final Context context = getContext();
		LayoutInflater.from(context).inflate(R.layout.include_music_player,
				this);

		nextButton = (ImageView) findViewById(R.id.btn_next);
		prevButton = (ImageView) findViewById(R.id.btn_prev);
		playButton = (ImageView) findViewById(R.id.btn_play);

		albumArt = (AlbumArtRotateView) findViewById(R.id.cover);
		artistView = (TextView) findViewById(R.id.txt_current_artist);
		artistView.setText("");
		totalDurationView = (TextView) findViewById(R.id.txt_total_duration);
		currentDurationView = (TextView) findViewById(R.id.txt_current_duration);
		titleView = (TextView) findViewById(R.id.txt_current_music);
		
		progressBar = (ArcSeekBar) findViewById(R.id.progress);

		// The tag, not the image, records the button state: ic_media_play means play is shown,
		// ic_media_pause means pause is shown. onSingleTap and onClick compare against it.
		playButton.setTag(android.R.drawable.ic_media_play);

		nextButton.setOnClickListener(this);
		prevButton.setOnClickListener(this);
		playButton.setOnClickListener(this);

		progressBar.setOnSeekBarChangeListener(this);

		// Seek bar and cover are sized from the screen height, 40% and 35%. Example: a 1920px-tall
		// screen gives a 768px seek bar and a 672px cover.
		int seekBarSize = (int)(getResources().getDisplayMetrics().heightPixels * .4F);
		RelativeLayout.LayoutParams seekBarParams = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
		seekBarParams.width = seekBarSize;
		seekBarParams.height = seekBarSize;
		progressBar.setLayoutParams(seekBarParams);

		int coverWidth = (int) (getResources().getDisplayMetrics().heightPixels * .35F);
		RelativeLayout.LayoutParams coverParams = (RelativeLayout.LayoutParams) albumArt.getLayoutParams();
		coverParams.width = coverWidth;
		coverParams.height = coverWidth;
		// Also the size loadTrack scales the album-art bitmap to.
		albumArtSize = coverWidth;
		albumArt.setLayoutParams(coverParams);

	}

	/**
	 * Hides play and makes the seek buttons unclickable during a load or seek; enableControls
	 * reverses both.
	 */
	private void disableControls() {
		playButton.setVisibility(View.GONE);

		nextButton.setClickable(false);
		prevButton.setClickable(false);

	}

	private void enableControls() {
		playButton.setVisibility(View.VISIBLE);

		nextButton.setClickable(true);
		prevButton.setClickable(true);

	}

	private void resetProgressDisplay() {
		progressBar.setProgress(0);
		currentDurationView.setText(getContext().getString(
				R.string.play_initial_time));
		totalDurationView.setText(getContext().getString(
				R.string.play_initial_time));
	}

	@Override
	public void onSingleTap() {
		if (playButton.getTag().equals(android.R.drawable.ic_media_pause)) {
			pause();
		} else {
			play();
		}
	}

	/**
	 * Takes milliseconds and formats mm:ss from whole seconds. Example: 185400 ms is 185 s, shown
	 * as 03:05. Minutes are not wrapped into hours, so 65 minutes shows as 65:00. The seek bar max
	 * is the raw millisecond count, so seek progress is in milliseconds too.
	 */
	public void setTotalDuration(int totalDuration) {
		enableControls();
		resetProgressDisplay();
		long seconds = totalDuration / 1000;
		int minute = (int) (seconds / 60);
		int second = (int) (seconds % 60);
		final String total = (minute < 10 ? ("0" + minute) : minute + "") + ":"
				+ (second < 10 ? "0" + second : second + "");
		progressBar.setMax(totalDuration);

		totalDurationView.post(new Runnable() {
			@Override
			public void run() {
				totalDurationView.setText(total);
			}
		});

	}

	/**
	 * Same mm:ss formatting as setTotalDuration; the seek bar clamps the position to its 0 to max
	 * range.
	 */
	public void updateCurrentPosition(long currentPosition) {
		long seconds = currentPosition / 1000;
		int minute = (int) (seconds / 60);
		int second = (int) (seconds % 60);
		final String minStr = minute < 10 ? "0" + minute : minute + "";
		final String secStr = second < 10 ? "0" + second : second + "";

		progressBar.setProgress((int) currentPosition);
		currentDurationView.setSelected(false);
		currentDurationView.setText(minStr + ":" + secStr);
	}

	/**
	 * A drag on the arc spins the cover at the fast rate until the drag ends.
	 */
	@Override
	public void onStartTrackingTouch(ArcSeekBar seekBar) {
		albumArt.spinFast();
	}

	/**
	 * ArcSeekBar reports user progress only when a drag ends. The cover goes back to normal speed,
	 * spinning only if the player is playing, and the player seeks to that millisecond position.
	 */
	@Override
	public void onProgressChanged(ArcSeekBar seekBar, int progress,
			boolean fromUser) {
		if (fromUser && player != null) {
			albumArt.restartSpin(player.isPlaying());
			player.seekTo(progress);
		}
	}

	
	/**
	 * Controls stay disabled until setTotalDuration calls enableControls; an exception re-enables
	 * them instead. Without album art the previous image stays.
	 */
	public void loadTrack(AudioPlayer2 player) {
		disableControls();
		try {
			this.player = player;
			this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					onTrackCompleted();
				}
			});
			loaded = true;

			setTotalDuration(this.player.getDuration());

			if(this.player.getAlbumArt() != null)
			albumArt.setImageBitmap(Bitmap.createScaledBitmap(
						this.player.getAlbumArt(), albumArtSize, albumArtSize, false));

			setTitle(player.getTitle());
			artistView.setText(this.player.getArtist());
		} catch (Exception ex) {
			enableControls();
			ex.printStackTrace();
		}
	}
	private int albumArtSize = 300;
	public void setTitle(final String title) {
		titleView.setSelected(true);
		titleView.post(new Runnable() {
			@Override
			public void run() {
				titleView.setText(title);
			}
		});
	}

	public void onTrackCompleted() {
		// Completion moves the display to the end of the track, and play starts it again.
		updateCurrentPosition(progressBar.getMax());
		albumArt.stop();
		playButton.setImageResource(R.drawable.play_icon);
		playButton.setTag(android.R.drawable.ic_media_play);
		if (playStateListener != null) {
			playStateListener.onPlayStateChanged(isPlaying());
		}
	}

	/**
	 * Removing the updater stops the once-a-second position updates.
	 */
	public void showPausedState() {
		albumArt.stop();
		if (playStateListener != null) {
			playStateListener.onPlayStateChanged(isPlaying());
		}
		playButton.setImageResource(R.drawable.play_icon);
		playButton.setTag(android.R.drawable.ic_media_play);
		handler.removeCallbacks(progressUpdater);
	}

	/**
	 * Removing before posting keeps a single updater chain, so repeated calls don't multiply the
	 * updates.
	 */
	public void showPlayingState() {
		enableControls();
		albumArt.start();
		playButton.setImageResource(R.drawable.pause_icon);
		playButton.setTag(android.R.drawable.ic_media_pause);
		handler.removeCallbacks(progressUpdater);
		handler.post(progressUpdater);
		if (playStateListener != null) {
			playStateListener.onPlayStateChanged(isPlaying());
		}
	}

	/**
	 * Jumps 5000 ms ahead, capped at the duration. Example: at 178000 of 180000 ms it seeks to
	 * 180000.
	 */
	public void seekForward() {
		disableControls();
		try {
			int currentPosition = player.getCurrentPosition();
			int duration = player.getDuration();
			currentPosition += 5000;
			currentPosition = Math.min(currentPosition, duration);
			player.seekTo(currentPosition);
			enableControls();
		} catch (Exception exc) {
			enableControls();
			exc.printStackTrace();
		}
	}

	/**
	 * A NullPointerException, such as one from play before any loadTrack, re-enables the controls;
	 * other exceptions are not caught here.
	 */
	public void play() {
		disableControls();
		try {
			player.start();

			showPlayingState();
		} catch (NullPointerException ex) {
			enableControls();
			ex.printStackTrace();
		}

	}

	/**
	 * Does nothing unless the player is playing, leaving the display as it is.
	 */
	public void pause() {
		if (player.isPlaying()) {
			player.pause();
			showPausedState();
		}
	}

	/**
	 * Jumps 5000 ms back, floored at 0. Example: at 3000 ms it seeks to 0.
	 */
	public void seekBackward() {
		disableControls();
		try {
			int currentPosition = player.getCurrentPosition();
			currentPosition -= 5000;
			currentPosition = Math.max(0, currentPosition);
			player.seekTo(currentPosition);
			enableControls();
		} catch (Exception exc) {
			enableControls();
			exc.printStackTrace();
		}
	}

	public boolean isPlaying() {
		return player.isPlaying();
	}

	public void stopPlayback() {

		// The player is released and loaded cleared even when stop fails. Errors are swallowed,
		// and the display is reset either way.
		if (player != null) {
			try {
				player.stop();
			} catch (Exception exc) {
			} finally {
				player.release();
				loaded = false;
			}
			// The display is reset only when a player existed.
			resetProgressDisplay();
		}
	}

	/**
	 * Play toggles only once a track is loaded; next and previous seek 5 seconds either way
	 * without that check, and catch their own errors.
	 */
	@Override
	public void onClick(View v) {

		if (loaded && v.getId() == R.id.btn_play) {
			if (playButton.getTag().equals(android.R.drawable.ic_media_pause)) {
				pause();
			} else {
				play();
			}
		}
		if (v.getId() == R.id.btn_next) {
			seekForward();
		}
		if (v.getId() == R.id.btn_prev) {
			seekBackward();
		}
	}

	public void setPlayStateChange(PlayStateListener listener) {
		this.playStateListener = listener;
	}

}
