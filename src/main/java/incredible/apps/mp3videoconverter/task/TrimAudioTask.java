/*
 * Cuts a time range out of an audio file with FFmpeg and reports progress by polling the output
 * file's size, as AudioConvertTask does. doInBackground sets running, starts the poll, runs the
 * trim, and on a zero result inserts the file into MediaStore as audio/mpeg. finishAudioTrim
 * removes pending polls and shows the result notification, which opens AudioPlayer; running is
 * cleared there by showResultNotification.
 */
package incredible.apps.mp3videoconverter.task;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.telly.groundy.TaskResult;

import incredible.apps.mp3videoconverter.AudioPlayer;
import incredible.apps.mp3videoconverter.conversion.MediaUtils;
import incredible.apps.mp3videoconverter.pro.R;
import incredible.inclib.processvideo.Incredibletool;

import java.io.File;
import java.util.Calendar;

public class TrimAudioTask extends NotificationTask {

	private File outputFile;
	private Handler handler = new Handler();
	private long expectedSize = 0;
	private String sizeText;

	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			// Once running is false the poll simply stops, with no finishing report.
			if (!running)
				return;
			if (running && outputFile != null && outputFile.exists()) {
				int v = (int) outputFile.length();
				// Thousands of bytes, matching max: a 1,500,000-byte output gives position 1500.
				int pos = v / 1000;
				String sizeResult = sizeText != null ? "~" + MediaUtils.formatFileSize(v, false) + '/' + sizeText : "~" + MediaUtils.formatFileSize(v, false);
				reportProgress(pos, sizeResult);

				// Polls every 100 ms when an expected size text is available, and every 200 ms
				// otherwise.
				handler.postDelayed(progressRunnable, sizeText != null ? 100 : 200);

			} else {

				handler.postDelayed(progressRunnable, 100);
			}

		}
	};

	@Override
	public void reportProgress(int total, String message) {

		notifyProgress(max, total, message);

	}

	private String title;
	private int max;

	/**
	 * Fixed MIME audio/mpeg with the app name as album and no artist; any exception is swallowed
	 * so the trim result is unaffected.
	 */
	protected void addAudioToMediaStore(String title, final File outFile, long duration) {

		try {

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, outFile.getAbsolutePath());

			values.put(MediaStore.Audio.AudioColumns.TITLE, title);
			values.put(MediaStore.MediaColumns.SIZE, outFile.length());
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");

			String album = getContext().getString(R.string.app_name);

			values.put(MediaStore.Audio.AudioColumns.ALBUM, album);
			values.put(MediaStore.Audio.AudioColumns.YEAR, Calendar.getInstance().get(Calendar.YEAR));

			// Add the length of the music to the database.
			values.put(MediaStore.Audio.AudioColumns.DURATION, duration);

			values.put(MediaStore.MediaColumns.SIZE, outFile.length());

			// Add the name of the music to the database.
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, title);

			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, true);
			final Uri media = MediaStore.Audio.Media.getContentUriForPath(outFile.getAbsolutePath());

			getContext().getContentResolver().insert(media, values);

			Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable() {

				@Override
				public void run() {

					MediaScannerConnection.scanFile(getContext(), new String[] { outFile.getAbsolutePath() }, null, null);
				}
			});

		} catch (Exception e) {
		}

	}

	public void finishAudioTrim(boolean success) {
		// Removing callbacks stops future polls; the running flag itself is cleared inside
		// showResultNotification.
		handler.removeCallbacks(progressRunnable);

		showResultNotification(outputFile, success, AudioPlayer.class);

	}

	@Override
	protected TaskResult doInBackground() {

		try {

			running = true;

			expectedSize = getLongArg("expectedSize");

			sizeText = MediaUtils.formatFileSize(expectedSize, false);

			max = getIntArg("max");
			title = getStringArg("title");

			String inputPath = getStringArg("input");
			String outputPath = getStringArg("output");

			int start = getIntArg("start");

			int end = getIntArg("end");

			// Duration is in the same units as start and end: start 10 and end 70 give 60.
			int duration = end - start;
			outputFile = new File(outputPath);

			handler.postDelayed(progressRunnable, 10);

			showMessage(title, getContext().getString(R.string.progress_dialog_saving));

			// "-y" overwrites an existing output. With no codec options, FFmpeg chooses the
			// encoder from the output path's extension.
			String[] cmd = new String[] { "-y", "-i", inputPath, "-ss", MediaUtils.formatTime(start), "-to", MediaUtils.formatTime(end), outputPath };

			int result = Incredibletool.command(cmd);

			if (result == 0 )
				addAudioToMediaStore(title, outputFile, duration);
			finishAudioTrim(result == 0);
			// The result also carries title and duration so the caller can show the trimmed clip.
			return succeeded().add("resultCode", result).add("title", title).add("output", outputFile.getAbsolutePath()).add("duration", duration);

		} catch (Throwable t) {
			finishAudioTrim(false);
			t.printStackTrace();
			return failed().add("Error", t.getMessage());
		}

	}

	@Override
	@SuppressLint("NewApi")
	public void pushToForeground(boolean isPushToForeground) {

		// The notification is created only while trimming or before title has been read.
		if (running || title == null)
			createNotification(title, isPushToForeground);

	}

}
