/*
 * Reads the Android MediaStore to build audio albums and video buckets (folders) as MediaGroup
 * records, and the files inside one group as MediaItem records. The group listings run one query
 * over all media rows, keep the first row seen for each album or bucket id, and, except in
 * listVideoBucketsUncounted, run a second count query per group and drop groups with no usable
 * file. listItems then fetches the items of one chosen group, ordered by the public static sort
 * fields, which callers can change between calls. Item lists keep only rows whose stored path
 * exists on disk, and audio rows must also have an extension in supportedExtensions.
 */
package incredible.apps.mp3videoconverter.conversion;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import incredible.apps.mp3videoconverter.pro.R;
import incredible.inclib.processvideo.Incredibletool;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaLibrary {
    /**
     * The class has no instance fields, so this shared object only gives callers access to the
     * non-static listing methods; all state is static.
     */
    private static MediaLibrary instance = new MediaLibrary();
    /**
     * Only audio paths are filtered by this list. Each entry is compared as an exact string
     * against the result of MediaUtils.getFileExtension.
     */
    private static List<String> supportedExtensions = new ArrayList<String>();
    /**
     * Passed as the ORDER BY clause of later queries, so assigning another column name here
     * changes the order of the next listing; both default to the display name.
     */
    public static String videoSortOrder = MediaStore.Video.Media.DISPLAY_NAME;
    public static String audioSortOrder = MediaStore.Audio.Media.DISPLAY_NAME;

    static {
        supportedExtensions.add("aac");
        supportedExtensions.add("m4a");
        supportedExtensions.add("mp3");
        supportedExtensions.add("wav");
        supportedExtensions.add("3gpp");
        supportedExtensions.add("3gp");
        supportedExtensions.add("amr");
        supportedExtensions.add("ogg");
    }

    /**
     * Plain record filled by the methods below; size and durationText start as "" so an unknown
     * value shows as blank, and mediaType is 0 for audio and 1 for video as set by the list
     * methods.
     */
    public static class MediaItem {
        public long mediaId;
        public String path, size = "", displayName;
        public long duration;
        public boolean selected = false;
        public String durationText = "";
        public int mediaType = 0;
    }
    /**
     * One album or video bucket: path is the file path of the first row seen for that group, count
     * is the number of usable files found by the count queries, and items is left empty by this
     * class.
     */
    public static class MediaGroup {
        public long groupId;
        public String title, path;
        public List<MediaItem> items = new ArrayList<MediaItem>();
        public int count;
    }

    /**
     * Builds an item straight from the file without any MediaStore lookup, so mediaId and
     * mediaType stay 0; returns null when the file does not exist.
     */
    public static MediaItem getMediaItemFromFile(Context context, File file) {
        MediaItem mediaItem = null;
        if (file.exists()) {
            mediaItem = new MediaItem();
            mediaItem.displayName = MediaUtils.removeExtension(file.getName());
            mediaItem.path = file.getAbsolutePath();
			 try {
                 // Size is set first, so if the duration lookup throws, the formatted size is kept
                 // while durationText becomes "Unknown" and duration stays 0.
                 mediaItem.size = MediaUtils.formatFileSize(file.length(), false);
                 mediaItem.duration = Incredibletool.getVideoDuration(mediaItem.path);
                 mediaItem.durationText = MediaUtils.formatDuration((int) mediaItem.duration);
			 } catch (Exception e) {
				 e.printStackTrace();
                 mediaItem.durationText = "Unknown";
			 }
		}
        return mediaItem;
    }
    /**
     * Looks up a single video row whose DATA column equals the path, which is passed as a bound
     * selection argument. Returns null when there is no row, when the stored file no longer
     * exists, or on any exception.
     */
    public static MediaItem queryMediaItemByPath(Context context, String path) {
        Cursor cursor = null;
        MediaItem item = null;
        try {
            String[] proj = { MediaStore.Video.Media._ID,
					MediaStore.Video.Media.DATA,
					MediaStore.Video.Media.DISPLAY_NAME,
					MediaStore.Video.Media.DURATION,
					MediaStore.Video.Media.MIME_TYPE,
					MediaStore.Video.Media.SIZE };
			
			String where = MediaStore.Video.Media.DATA + " = ?";

			cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, where, new String[] { path }, null);
			
			// Only the first matching row is read; further rows with the same path are ignored.
			if (cursor.getColumnCount() > 0 && cursor.moveToFirst()) {
				int dataIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
	            int displayIndex = cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
	            int idIndex = cursor.getColumnIndex(MediaStore.Video.Media._ID);
	            int sizeIndex = cursor.getColumnIndex(MediaStore.Video.Media.SIZE);
	            int durationIndex = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
	            item = new MediaItem();
	            item.path = cursor.getString(dataIndex);
                item.mediaId = cursor.getLong(idIndex);
                item.displayName = cursor.getString(displayIndex);
                try {
                    // The duration string is parsed as an int; a null or non-numeric value falls
                    // into the catch and leaves duration 0 with empty text.
                    item.duration = Integer.parseInt(cursor.getString(durationIndex));
                    item.durationText = MediaUtils.formatDuration((int) item.duration);
                } catch (Exception e) {
                    item.durationText = "";
                    item.duration = 0;
				}
                try {
                    item.size = MediaUtils.formatFileSize(Long.parseLong(cursor.getString(sizeIndex)), false);
				} catch (Exception e) {
					item.size = "";
				}
				// The item is kept only when its path is non-null and the file is present on disk.
				if(item.path != null && new File(item.path).exists()){
				} else {
					item = null;
				}
			}
			if (item == null) {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			item = null;
		} finally {
			// Runs whether a row was found, not found, or an exception was thrown; closeQuietly
			// ignores a null cursor.
			closeQuietly(cursor);
        }
        return item;
    }
    public static MediaLibrary getInstance() {
        return instance;
    }
    /**
     * Lists the audio tracks of one album, with the album id concatenated into the selection as a
     * number. Duration and size text get the localized R.string.duration and R.string.size labels
     * plus a colon, e.g. a label followed by ":" and the formatted duration. An empty result or an
     * exception gives the items collected so far.
     */
    private List<MediaItem> listAlbumAudio(Context context, long albumId, String sortOrder) {
        List<MediaItem> items = new ArrayList<MediaItem>();
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Audio.Media._ID,
					MediaStore.Audio.Media.DATA,
					MediaStore.Audio.Media.DISPLAY_NAME,
					MediaStore.Audio.Media.SIZE,
					MediaStore.Audio.Media.DURATION,
					MediaStore.Audio.Media.MIME_TYPE };
			
			String where = MediaStore.Audio.Media.ALBUM_ID + " = " + albumId;

			cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, where, null, sortOrder);
			
			if (cursor.moveToFirst()) {
				int dataIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
	            int displayIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
	            int idIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
	            int sizeIndex = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE);
	            int durationIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
				do {
					MediaItem item = new MediaItem();
					item.path = cursor.getString(dataIndex);
					// Rows with a null path, a missing file or an extension outside
					// supportedExtensions are skipped before any other column is read.
					if(isSupportedMediaFile(item.path)){
						// 0 is the same value listItems uses to choose the audio branch.
						item.mediaType = 0; //audio
		                item.mediaId = cursor.getLong(idIndex);
		                item.displayName = cursor.getString(displayIndex);
		                try {
			                item.duration = Integer.parseInt(cursor.getString(durationIndex));
			                item.durationText = context.getString(R.string.duration) + ":" + MediaUtils.formatDuration((int) item.duration);
						} catch (Exception e) {
							item.durationText = "";
							item.duration = 0;
						}
		                try {
		                    item.size = context.getString(R.string.size) + ":" + MediaUtils.formatFileSize(Long.parseLong(cursor.getString(sizeIndex)), false);
						} catch (Exception e) {
							item.size = "";
						}
						if(item.path != null && new File(item.path).exists()){
			                items.add(item);
						}
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
        } finally {
			closeQuietly(cursor);
        }
        return items;
    }
	/**
	 * A null argument is ignored and any Throwable raised by close is swallowed, so callers can
	 * use it in finally blocks.
	 */
	public static void closeQuietly(Closeable c) {
		if(c == null) return;
		try {
			c.close();
		} catch (Throwable t) {
		}
	}
    /**
     * True only for an existing file whose extension is in supportedExtensions. A row without a
     * stored path has no file.
     */
    private static boolean isSupportedMediaFile(String filePath){
    	// Rows whose DATA column is null reach here and are rejected before a File is built.
    	if(filePath == null) return false;
    	File f = new File(filePath);
    	if(f.exists()){
	    	String ext = MediaUtils.getFileExtension(f.getName());
    		if(supportedExtensions.contains(ext)){
    			return true;
    		}
    	}
    	return false;
    }
    /**
     * Applies the same isSupportedMediaFile test as listAlbumAudio, so the count equals the number
     * of items listAlbumAudio returns for that album if the store does not change between the two
     * queries. Returns 0 on an empty result or an exception.
     */
    private int countAlbumAudio(Context context, long albumId) {
        int count = 0;
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Audio.Media.DATA};
			String where = MediaStore.Audio.Media.ALBUM_ID + " = " + albumId;
			cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, where, null, null);
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				int dataIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
				do {
					String path = cursor.getString(dataIndex);
                    if (isSupportedMediaFile(path)) {
                        count++;
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(cursor);
        }
      return count;
    }
    /**
     * Queries the audio media table rather than the albums table, so each album appears once per
     * track, sorted by album name. Example: album id 7 with three tracks, one of them deleted,
     * gives one group titled by the album name, path of its first row, and count 2; an album whose
     * files are all gone or unsupported is dropped.
     */
    public List<MediaGroup> listAlbums(Context context){
        List<MediaGroup> results = new ArrayList<MediaGroup>();
        String[] audioColumns = { MediaStore.Audio.Albums.ALBUM_ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Media.DATA };
		String orderBy = MediaStore.Audio.Albums.ALBUM + " ";
		// one group per album: rows of an album already seen are skipped
		Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioColumns, null, null, orderBy);
		Set<Long> seen = new HashSet<Long>();
		int displayIndex = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM);
		int pathIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
		int idIndex = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ID);
		if (cursor.moveToFirst()) {
			do {
				String displayName = cursor.getString(displayIndex);
				String path = cursor.getString(pathIndex);
				long id = cursor.getLong(idIndex);
				// seen.add is evaluated last, so a row with a null or empty album name does not
				// mark the id as seen, and a later row of the same album with a name can still
				// create the group.
				if (displayName != null && displayName.length() > 0 && seen.add(id)) {
					MediaGroup group = new MediaGroup();
					group.groupId = id;
					group.title = displayName;
					group.path = path;
					// One extra count query runs per distinct album.
					group.count = countAlbumAudio(context, id);
					if(group.count > 0){
						results.add(group);
					}
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
        return results;
    }

    /**
     * groupId must be an album id when mediaType is 0 and a bucket id otherwise, since it is used
     * as the selection value of the chosen query.
     */
    public List<MediaItem> listItems(Context context, int mediaType, long groupId){
		List<MediaItem> items = null;
		// 0 lists an audio album, anything else a video bucket
    	if(mediaType == 0){
    		items = listAlbumAudio(context, groupId, audioSortOrder);
    	} else {
    		items = queryBucketVideos(context, groupId, videoSortOrder);
    	}
    	return items;
    }
	
    /**
     * Same query and filters as queryBucketVideos, but it always sorts by videoSortOrder and
     * leaves duration and size text without the localized labels. No extension filter applies to
     * video; only file existence is checked.
     */
    public List<MediaItem> listBucketVideos(Context context, long bucketId) {
        final String orderBy = videoSortOrder;
        List<MediaItem> items = new ArrayList<MediaItem>();
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Video.Media._ID,
					MediaStore.Video.Media.DATA,
					MediaStore.Video.Media.DISPLAY_NAME,
					MediaStore.Video.Media.DURATION,
					MediaStore.Video.Media.MIME_TYPE,
					MediaStore.Video.Media.SIZE
			};
			
			String where = MediaStore.Video.Media.BUCKET_ID + " = " + bucketId;

			cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, where, null, orderBy);
			
			if (cursor.moveToFirst()) {
				int dataIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
	            int displayIndex = cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
	            int idIndex = cursor.getColumnIndex(MediaStore.Video.Media._ID);
	            int sizeIndex = cursor.getColumnIndex(MediaStore.Video.Media.SIZE);
	            int durationIndex = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
	            do {
					MediaItem item = new MediaItem();
					item.path = cursor.getString(dataIndex);
                    item.mediaId = cursor.getLong(idIndex);
	                // 1 marks video; listItems treats any non-zero type as video.
	                item.mediaType = 1; //video
	                item.displayName = cursor.getString(displayIndex);
	                try {
		                item.duration = Integer.parseInt(cursor.getString(durationIndex));
		                item.durationText = MediaUtils.formatDuration((int) item.duration);
					} catch (Exception e) {
						item.durationText = "";
						item.duration = 0;
					}
	                try {
	                    item.size = MediaUtils.formatFileSize(Long.parseLong(cursor.getString(sizeIndex)), false);
					} catch (Exception e) {
						item.size = "";
					}
					if(item.path != null && new File(item.path).exists()){
		                items.add(item);
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
        return items;
    }
    /**
     * Counts only rows whose path exists, the same filter the video item lists apply, so the count
     * matches their size if the store is unchanged.
     */
    private int countBucketVideos(Context context, long bucketId) {
        int count = 0;
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Video.Media.DATA };
			String where = MediaStore.Video.Media.BUCKET_ID + " = "
			+ bucketId;
			cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, where, null, null);
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				int dataIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
				do {
					String path = cursor.getString(dataIndex);
					if(path != null && new File(path).exists()){
						count++;
					}
				} while (cursor.moveToNext());
			}
      } catch (Exception e) {
    	  e.printStackTrace();
      } finally {
    	  closeQuietly(cursor);
      }
      return count;
    }
    
    /**
     * Video counterpart of listAlbumAudio: same label prefixes on duration and size text, the
     * caller's sort order, and a bucket id concatenated into the selection. Rows with a null or
     * missing path are dropped, and parse failures leave duration 0 and empty text rather than
     * dropping the row.
     */
    private List<MediaItem> queryBucketVideos(Context context, long bucketId, String sortOrder) {
        List<MediaItem> items = new ArrayList<MediaItem>();
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Video.Media._ID,
					MediaStore.Video.Media.DATA,
					MediaStore.Video.Media.DISPLAY_NAME,
					MediaStore.Video.Media.DURATION,
					MediaStore.Video.Media.MIME_TYPE,
					MediaStore.Video.Media.SIZE};
			
			String where = MediaStore.Video.Media.BUCKET_ID + " = " + bucketId;

			cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, where, null, sortOrder);
			
			if (cursor.moveToFirst()) {
				int dataIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
	            int displayIndex = cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
	            int idIndex = cursor.getColumnIndex(MediaStore.Video.Media._ID);
	            int sizeIndex = cursor.getColumnIndex(MediaStore.Video.Media.SIZE);
	            int durationIndex = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
	            do {
					MediaItem item = new MediaItem();
					item.path = cursor.getString(dataIndex);
                    item.mediaId = cursor.getLong(idIndex);
	                item.mediaType = 1; //video
	                item.displayName = cursor.getString(displayIndex);
	                try {
		                item.duration = Integer.parseInt(cursor.getString(durationIndex));
		                item.durationText = context.getString(R.string.duration) + ":" + MediaUtils.formatDuration((int) item.duration);
					} catch (Exception e) {
						item.durationText = "";
						item.duration = 0;
					}
	                try {
	                    item.size = context.getString(R.string.size) + ":" + MediaUtils.formatFileSize(Long.parseLong(cursor.getString(sizeIndex)), false);
					} catch (Exception e) {
						item.size = "";
					}
					if(item.path != null && new File(item.path).exists()){
		                items.add(item);
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
        }
        return items;
    }
    /**
     * Video counterpart of listAlbums: one group per bucket id, titled by the bucket display name,
     * with path taken from the first row seen, and kept only when countBucketVideos finds at least
     * one existing file.
     */
    public List<MediaGroup> listVideoBuckets(Context context) {
        List<MediaGroup> results = new ArrayList<MediaGroup>();
        String[] bucketColumns = { MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATA };
		String orderBy = MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " ";
		// one group per bucket: rows of a bucket already seen are skipped
		Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, bucketColumns, null, null, orderBy);
		Set<Long> seen = new HashSet<Long>();
		if (cursor.moveToFirst()) {
			int displayIndex = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
			int pathIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
			int idIndex = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID);
			do {
				String displayName = cursor.getString(displayIndex);
				String path = cursor.getString(pathIndex);
				long id = cursor.getLong(idIndex);
				if (displayName != null && displayName.length() > 0 && seen.add(id)) {
					MediaGroup group = new MediaGroup();
					group.groupId = id;
					group.title = displayName;
					group.path = path;
					// One count query per distinct bucket, so the cost grows with the number of
					// buckets.
					group.count = countBucketVideos(context, id);
					if(group.count > 0){
						results.add(group);
					}
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
        return results;
    }

    /**
     * Skips the per-bucket count query, so count stays 0 and buckets whose files are all missing
     * are still returned.
     */
    public List<MediaGroup> listVideoBucketsUncounted(Context context) {
        List<MediaGroup> results = new ArrayList<MediaGroup>();
        String[] bucketColumns = { MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATA };
		String orderBy = MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " ";
		// Skips the rows of a bucket already seen, as listVideoBuckets does.
		Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, bucketColumns, null, null, orderBy);
		Set<Long> seen = new HashSet<Long>();
		if (cursor.moveToFirst()) {
			int displayIndex = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
			int pathIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
			int idIndex = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID);
			do {
				String displayName = cursor.getString(displayIndex);
				String path = cursor.getString(pathIndex);
				long id = cursor.getLong(idIndex);
				if (displayName != null && displayName.length() > 0 && seen.add(id)) {
					MediaGroup group = new MediaGroup();
					group.groupId = id;
					group.title = displayName;
					group.path = path;
					results.add(group);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
        return results;
    }
}
