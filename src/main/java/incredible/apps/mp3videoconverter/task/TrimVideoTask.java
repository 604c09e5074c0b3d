/*
 * Cuts a time range out of a video with FFmpeg stream copy, polling the output size for progress
 * and sending it through NotificationTask's notification. doInBackground sets running, starts the
 * poll, and runs the copy with the title written as metadata. On a zero result it asks the media
 * scanner to index the file. finishVideoTrim stops the polling and shows a result notification
 * that opens ResultActivity.
 */
package incredible.apps.mp3videoconverter.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.Looper;

import com.telly.groundy.TaskResult;

import incredible.apps.mp3videoconverter.ResultActivity;
import incredible.apps.mp3videoconverter.conversion.MediaUtils;
import incredible.apps.mp3videoconverter.pro.R;
import incredible.inclib.processvideo.Incredibletool;

import java.io.File;

public class TrimVideoTask extends NotificationTask {

	private File outputFile ;
	private  Handler handler = new Handler() ;
	private long expectedSize = 0;
	private String sizeText;

	private Runnable progressRunnable = new Runnable() {
		
		@Override
		public void run() {
			if(!running) return ;
			if(running && outputFile!=null && outputFile.exists()){
				// Progress is in thousands of bytes to match max.
				long v = outputFile.length() ; 
				int pos = (int) (v/1000) ;
				String sizeResult = sizeText!=null ? "~"+MediaUtils.formatFileSize(v, false)+'/'+sizeText: "~"+MediaUtils.formatFileSize(v, false) ;  
				reportProgress(pos, sizeResult);
				
				// Polls every 100 ms when an expected size text is available, and every 200 ms
				// otherwise.
				handler.postDelayed(progressRunnable, sizeText!=null? 100 :200);

			}else{
			
				handler.postDelayed(progressRunnable, 100);
			}
			
		}
	};
   @Override
	public  void reportProgress(int total, String  message) {
		
	   notifyProgress(max, total, message);
	}
	private 	String title ;
	private int max ;
	
	/**
	 * Only a media scan is requested, using the application context on the main looper; any
	 * exception is swallowed.
	 */
	protected void scanMediaFile(String title, final  File videoFile, long duration) {

		try {
			final Context appContext =getContext().getApplicationContext();
			Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable() {
				
				@Override
				public void run() {

					MediaScannerConnection.scanFile(appContext, new String[]{videoFile.getAbsolutePath()}, null, null);
				}
			});
		} catch (Exception e) {
		}

	}
	
	public   void finishVideoTrim(boolean success) {
		handler.removeCallbacks(progressRunnable);
		showResultNotification(outputFile,success, ResultActivity.class);
		
	}

	@Override
	protected TaskResult doInBackground() {
	


		try {
			running= true ;

			expectedSize = getLongArg("expectedSize") ;
			
			sizeText = MediaUtils.formatFileSize(expectedSize,false); 

			
			max = getIntArg("max");
			title = getStringArg("title");

			String inputPath = getStringArg("input");
			String outputPath = 	getStringArg("output");


			int start = getIntArg("start");

			int end = getIntArg("end");



			// Duration is in the same units as start and end, e.g. start 5 and end 35 give 30.
			long duration = end - start;
			long time = System.currentTimeMillis(); 
			outputFile = new File(outputPath);
			
			

			
			handler.postDelayed(progressRunnable, 10);
			
			showMessage(title, getContext().getString(R.string.progress_dialog_saving));
			
			// Copying the video and audio streams avoids re-encoding; "-y" overwrites an existing
			// output file.
			String[] cmd = new String[]{ "-y","-i", inputPath, "-ss", MediaUtils.formatTime(start), "-to", MediaUtils.formatTime(end), "-vcodec" ,"copy", "-acodec","copy","-metadata", "title=" +title,outputPath};
			
			
			
			int result = Incredibletool.command(	cmd );

			if(result == 0)
				scanMediaFile(title,outputFile, duration);
		
			finishVideoTrim(result == 0);
			// startTime is taken before the trim starts, so callers can compute the elapsed time.
			return succeeded().add("resultCode", result).add("startTime",time).add("output", outputFile.getAbsolutePath());
		
			
		} catch (Throwable t) {
			finishVideoTrim(false);
			t.printStackTrace();
			return failed().add("Error", t.getMessage());
		}


	}
	
	
	@Override
	@SuppressLint("NewApi")
	public void pushToForeground(boolean isPushToForeground) {
	
		// The notification is created only while trimming or before title has been read.
		if(running || title==null)
		   createNotification(title, isPushToForeground);

		
		
	}
}
