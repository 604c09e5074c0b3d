/*
 * Converts a media file to audio with FFmpeg in the background and reports progress through the
 * notification that NotificationTask manages. doInBackground reads the task arguments, starts
 * progressRunnable, and then builds and runs an MP3 or extract-audio command. When a cover image
 * is available for MP3 output, a second FFmpeg pass muxes the cover and the tags into the final
 * MP3. progressRunnable polls the size of the growing output file every 100 ms until the shared
 * running flag goes false, which finishConversion sets before it removes pending polls. A zero
 * FFmpeg result is inserted into MediaStore before the result notification is shown.
 */
package incredible.apps.mp3videoconverter.task;

import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.telly.groundy.TaskResult;

import incredible.apps.mp3videoconverter.AudioPlayer;
import incredible.apps.mp3videoconverter.conversion.FfmpegArgs;
import incredible.apps.mp3videoconverter.conversion.MediaUtils;
import incredible.apps.mp3videoconverter.pro.R;
import incredible.inclib.processvideo.Incredibletool;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AudioConvertTask  extends  NotificationTask  {

	/**
	 * The file that progressRunnable measures; after the second pass it points at the muxed file,
	 * so the result notification opens the final output.
	 */
	private File outputFile;
	
	private String inputPath, sizeText;

	
	private Map<String, String> metadata = new HashMap<String, String>();
	private File coverFile ;
	
	private String title = null;
	/**
	 * Uses the same units as the progress totals (thousands of bytes), because the poller divides
	 * the byte length by 1000.
	 */
	private int max = 0;
	/**
	 * Expected output size in bytes; used for sizeText and as the total shown while the output is
	 * queued or finishing.
	 */
	private long expectedSize = 0 ;

	private Handler handler = new Handler();
	
		



	/**
	 * Derives the final path from the input file, the title and ext; callers pass ext with its
	 * leading dot, e.g. ".mp3".
	 */
	public String buildOutputPath(String ext) {

		File inputFile = new File(inputPath);
		return MediaUtils.convertedMp3File(inputFile, title, ext).getAbsolutePath();

	}
	
	@Override
	protected  void reportProgress(int total, String message) {
	
		notifyProgress(max, total, message);
		
	}

	/**
	 * Reposts itself every 100 ms while running is true; once running is false it reports the full
	 * expected total and stops. Example: a 2,500,000-byte output gives total 2500 and the text "~"
	 * + formatted size + "/" + sizeText.
	 */
	private Runnable progressRunnable = new Runnable() {
		
		@Override
		public void run() {
			
			if(!running){
				reportProgress((int)(expectedSize/1000), getContext().getString(R.string.finishing)); 
				return ; 
			}
			if(running && outputFile!=null   && outputFile.exists()){
				
				long length = outputFile.length() ;
				int total = (int) (length/1000) ;
				String size = "~"+ MediaUtils.formatFileSize(length,false)+'/'+sizeText ; 
						
						
				reportProgress(total, size  );
				
				handler.postDelayed(progressRunnable, 100);

			}else{
				// Before FFmpeg creates the output, the notification shows the expected total with
				// the in-queue text instead of zero.
				reportProgress((int) (expectedSize/1000), getContext().getString(R.string.notification_in_queue)); 
				handler.postDelayed(progressRunnable, 100);
			}

			
			
		}
	};

	/**
	 * The MIME type is audio/mp3 for position 0 and audio/aac otherwise. The "author" entry
	 * becomes ARTIST, and "album" overrides the default album, which is the app name. Any
	 * exception is swallowed, so a MediaStore failure doesn't change the task result.
	 */
	public void addToMediaStore(final File outFile, long duration, final int selectedPos) {
		try {

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, outFile.getAbsolutePath());

			values.put(MediaStore.Audio.AudioColumns.TITLE, title);
			values.put(MediaStore.MediaColumns.SIZE, outFile.length());
			values.put(MediaStore.MediaColumns.MIME_TYPE, selectedPos == 0 ? "audio/mp3":"audio/aac");

			String artist = null;
			if (metadata.containsKey("author")) {
				artist = metadata.get("author");
			}
			String album = getContext().getString(R.string.app_name);

			if (metadata.containsKey("album")) {
				album = metadata.get("album");
			}
			if (artist != null)
				values.put(MediaStore.Audio.AudioColumns.ARTIST, artist);
			values.put(MediaStore.Audio.AudioColumns.ALBUM, album);
			values.put(MediaStore.Audio.AudioColumns.YEAR, Calendar.getInstance().get(Calendar.YEAR));

			// Add the length of the music to the database.
			values.put(MediaStore.Audio.AudioColumns.DURATION, duration);

			// Add the name of the music to the database.
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, title);

			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, true);
			final Uri media = MediaStore.Audio.Media.getContentUriForPath(outFile.getAbsolutePath());

			getContext().getContentResolver().insert(media, values);

			// The scan is posted to the main looper rather than run on the worker thread.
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

	
	public void finishConversion(boolean success) {

		// Clearing running first means a poll that is already executing takes the finishing branch
		// and does not repost.
		running = false ; 
		handler.removeCallbacks(progressRunnable);

		showResultNotification(outputFile,success, AudioPlayer.class);

	}
	


	@Override
	protected TaskResult doInBackground() {
	
		// selectedPos indexes FfmpegArgs.extensions: 1 extracts audio, and any other value builds
		// MP3 arguments; only 0 takes the cover path.
		int selectedPos = getIntArg("selectedPos" );
		title = getStringArg("title", "video");
		max = getIntArg("max");
		inputPath = getStringArg("input");
		expectedSize = getLongArg("expectedSize") ;
		boolean addCover = getBooleanArg("addCover");
	
		// A coverArt argument is used only when addCover is also set.
		if(addCover && getArgs().containsKey("coverArt"))
			coverFile = new File(getStringArg("coverArt"));
	
		long duration = getLongArg("duration");
		
		// Replaces the field's empty map with the serialized "HashMap" argument.
		metadata = (HashMap<String, String>) getArgs().getSerializable("HashMap");
		long time = System.currentTimeMillis(); 
		sizeText = MediaUtils.formatFileSize(expectedSize,false); 

		running = true; 
		// The poll starts before FFmpeg runs, so the notification shows the in-queue text until
		// the output appears.
		handler.postDelayed(progressRunnable, 10);
	
		try {
			
			
			showMessage(title, getContext().getString(R.string.progress_dialog_saving));
			
			String[] cmd = selectedPos==1 ? FfmpegArgs.extractAudioArgs(inputPath): FfmpegArgs.buildMp3Args(inputPath);

			List<String> cmdList = new ArrayList<String>();
			cmdList.addAll(Arrays.asList(cmd));

			String outPath = buildOutputPath("."+FfmpegArgs.extensions[selectedPos]);
			boolean addTags = false;

			// For MP3 output with a cover, a thumbnail is extracted from the input if no cover was
			// passed. The first pass then writes to a temp MP3, and addTags schedules the mux
			// pass.
			if (selectedPos == 0) {
				if ( addCover && coverFile==null) {
					coverFile = MediaUtils.saveVideoThumbnail(getContext().getApplicationContext(), new File(inputPath));

				}
				if (coverFile != null) {
					 
					File temp = MediaUtils.getTempMp3File(getContext().getApplicationContext());
					outPath = temp.getAbsolutePath() ; 
					if(outPath==null){
						finishConversion(false);
						running = false ; 
						return failed().add("Error", "Can't write file"); 
					}
					addTags = true;
				}
			}
			// Tags go into the first pass only when no second pass will run.
			// The editor keeps the artist under "author"; FFmpeg writes it as a tag only as "artist".
			if (metadata.size() > 0 && !addTags) {
				for (String key : metadata.keySet()) {
					String value = metadata.get(key);
					if (value != null) {
						cmdList.add("-metadata");
						cmdList.add(("author".equals(key) ? "artist" : key) + "=" + value);

					}
				}
			}
	
			

			outputFile = new File(outPath);

			cmdList.add(outPath);

			// The FFmpeg result code; 0 is the only value treated as success.
			int result = Incredibletool.command(cmdList.toArray(new String[0]));

			// The second pass muxes the temp audio with the cover into the final path, appending
			// tags with the same author-to-artist mapping. Its result replaces the first pass's.
			if (addTags) {
				String muxedFile = buildOutputPath(".mp3");

				String[] muxCmd = null;
				if (metadata.size() > 0) {
					cmdList.clear();
					cmdList.addAll(Arrays.asList(FfmpegArgs.muxStreamsArgs(outPath, coverFile.getAbsolutePath())));
					for (String key : metadata.keySet()) {
						String value = metadata.get(key);
						if (value != null) {
							cmdList.add("-metadata");
							cmdList.add(("author".equals(key) ? "artist" : key) + "=" + value);

						}
					}
					cmdList.add(muxedFile);
					muxCmd = cmdList.toArray(new String[0]);
				} else {
					muxCmd = FfmpegArgs.muxStreamsToOutputArgs(outPath, coverFile.getAbsolutePath(), muxedFile);
				}
				result = Incredibletool.command(muxCmd);
				outPath = muxedFile;
				outputFile = new File(outPath);
			}

		
			File resultFile = new File(outPath);  
			// Only a zero result is registered in MediaStore.
			if (result == 0 )
				addToMediaStore(resultFile , duration, selectedPos);
			
			running = false ;
			
			finishConversion(result==0);

			// succeeded() is returned whatever FFmpeg returned; consumers read the outcome from
			// resultCode.
			return succeeded().add("resultCode", result).add("startTime",time).add("output", outPath);
		} catch (Throwable t) {
			// The throwable is only logged: the default handler would end the process before the
			// failure notification is shown.
			t.printStackTrace();
			finishConversion(false);
			return failed().add("Error", t.getMessage());
		}
	}

	@Override
	public void pushToForeground(boolean isPushToForeground) {
	
		// Creates the notification while converting, or before doInBackground has set title; after
		// completion, no new notification is created.
		if(running || title==null)
		   createNotification(title, isPushToForeground);

		
		
	}
	
	
}
