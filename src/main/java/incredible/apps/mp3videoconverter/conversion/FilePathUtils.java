/*
 * Turns the data an activity was started with into a file system path. resolveIntentPath tries a
 * "result_file" string extra, then the intent's data URI, then the stream extra, passing each URI
 * to getPathFromUri. On KitKat and later that calls getDocumentPath, which sorts URIs by scheme
 * and document authority and then reads a path from the URI itself, rebuilds it from the document
 * id, or queries the "_data" column through queryDataColumn; older versions query directly. If
 * resolution throws, getPathFromUri copies the content into the external storage root and returns
 * the copy's path.
 */
package incredible.apps.mp3videoconverter.conversion;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Resolves content:// URIs from intents into real file system paths.
 * Also provides URI inspection helpers for various providers.
 */
public class FilePathUtils {

    /**
     * Returns null when nothing resolves, and also when any exception is thrown, because the catch
     * swallows it. An empty string from getPathFromUri counts as a result, so the stream extra is
     * then not tried.
     */
    public static String resolveIntentPath(final Activity activity) {
        String result = null;

        try {
            Intent intent = activity.getIntent();

            if(intent.hasExtra("result_file")) {
                result = intent.getStringExtra("result_file");
                if(result != null)
                    return result;
            }

            if (intent.getData() != null) {
                result = getPathFromUri(activity, intent.getData());
            }

            if (result == null) {
                if(intent.hasExtra("android.intent.extra.STREAM")) {
                    // The extra is turned into a string and parsed again, so whatever object is
                    // stored becomes a Uri through its string form.
                    Uri uri = Uri.parse(intent.getExtras().get("android.intent.extra.STREAM").toString());
                    result = getPathFromUri(activity, uri);
                }
            }

            {
                // This block only logs the action and prints every extra; it does not change the
                // result.
                String action = intent.getAction();
                Log.e(activity.getClass().getSimpleName(), "action:" + action);

                Bundle extras = intent.getExtras();
                if (extras != null) {
                    for (String key : extras.keySet()) {
                        System.out.println("{KEY:" + key + " = VALUE:" + extras.get(key) + "}");
                    }
                }
            }
        } catch (Exception e) {
            /* Do nothing */
        }

        return result;
    }

    /** Query a content URI column for a file path. */
    private static String queryDataColumn(ContentResolver resolver, Uri contentUri, String selection, String[] selectionArgs) {
        // Returns "" when the cursor is null or has no rows; only the first row's "_data" value is
        // read.
        String result = "";
        Cursor cursor = resolver.query(contentUri, null, selection, selectionArgs, null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                if (contentUri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI) {
                    // Images URI
                } else if (contentUri == MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) {
                    // Audio URI
                } else if (contentUri == MediaStore.Video.Media.EXTERNAL_CONTENT_URI) {
                    // Video URI
                }

                result = cursor.getString(cursor.getColumnIndex("_data"));
            }
        } finally {
            // Runs even if reading the column throws, and closeQuietly accepts a null cursor.
            closeQuietly(cursor);
        }

        return result;
    }

    /** Copy a content:// URI to external storage and return the file path. */
    private static String copyToExternalStorage(Context context, ContentResolver resolver, Uri contentUri) {
        // Returns null for a null URI, on an IOException, or when the URI path yields no file
        // name. The copy is written to the external storage root under the URI's last path segment
        // and replaces any file of that name.
        String fileAbsolutePath = null;

        if (contentUri == null) {
            return fileAbsolutePath;
        }

        ParcelFileDescriptor descriptor = null;
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;

        try {
            descriptor = resolver.openFileDescriptor(contentUri, "r");
            FileDescriptor fileDescriptor = descriptor.getFileDescriptor();
            inputStream = new FileInputStream(fileDescriptor);
            String fileName = getFileNameFromUri(contentUri);

            if (!TextUtils.isEmpty(fileName)) {
                String root = Environment.getExternalStorageDirectory().getPath();
                File file = new File(root + File.separator + fileName);
                outputStream = new FileOutputStream(file);
                int read = 0;
                // Reads in 4 KB chunks until read returns -1 at end of stream, writing only the
                // bytes actually read.
                byte[] bytes = new byte[4096];
                while ((read = inputStream.read(bytes)) != -1) {
                    outputStream.write(bytes, 0, read);
                }
                // Set only after the whole copy succeeds, so a failed copy returns null.
                fileAbsolutePath = file.getAbsolutePath();
            }
        } catch (IOException ignored) {
            // nothing we can do here
        } finally {
            // All three are closed whatever happened; each close tolerates null and ignores
            // errors.
            closeQuietly(inputStream);
            closeQuietly(outputStream);
            closeQuietly(descriptor);
        }

        return fileAbsolutePath;
    }

    /** Resolve a content:// URI to a file system path. */
    public static String getPathFromUri(Context context, Uri uri) {
        // The catch covers any exception from either branch, such as a non-numeric downloads id,
        // and falls back to copying. An empty string from getDocumentPath does not start the copy.
        String path = "";

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                path = getDocumentPath(context, uri);
            } else {
                path = queryDataColumn(context.getContentResolver(), uri, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("DREG", "FilePath Catch: " + e);
            path = copyToExternalStorage(context, context.getContentResolver(), uri);
        }

        return path;
    }

    /** Extract the filename from a content URI path. */
    public static String getFileNameFromUri(Uri uri) {
        if (uri == null) {
            return null;
        }

        String fileName = null;
        String path = uri.getPath();
        // For a path like "/external/audio/media/42" the cut falls before "42"; a path with no '/'
        // gives null.
        int cut = path.lastIndexOf('/');

        if (cut != -1) {
            fileName = path.substring(cut + 1);
        }

        return fileName;
    }

    /**
     * Swallows any Throwable from close, so cleanup in finally blocks never replaces the method's
     * own result or exception.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Throwable e) {
        }
    }

    private static boolean isExternalStorageDocument(String authority) {
        return "com.android.externalstorage.documents".equals(authority);
    }

    @SuppressLint("NewApi")
    private static String getDocumentPath(Context context, Uri uri) {
        // Returns "" for a null context or URI and for document authorities it does not know.
        // Other content URIs and rewritten downloads URIs fall through to the "_data" query at the
        // end.
        String path = "";

        if (context != null && uri != null) {
            // A document Uri is a content Uri too, so it is told apart first.
            if (isContentUri(uri) && !isDocumentUri(context, uri)) {
                // For this authority the last path segment itself is returned as the path.
                if (isGooglePhotosUri(uri.getAuthority())) {
                    return uri.getLastPathSegment();
                }
            } else if (isFileUri(uri)) {
                return uri.getPath();
            } else if (!isDocumentUri(context, uri)) {
                // A URI that is neither content, file nor document gives "".
                return path;
            } else {
                String documentId = DocumentsContract.getDocumentId(uri);
                String authority = uri.getAuthority();

                if (isMediaDocument(authority)) {
                    // Media document ids have the form "type:id"; "audio:42" selects the audio
                    // table and queries _id = 42. Unknown types keep the images table, and ids
                    // that do not split into exactly two parts give "".
                    String[] split = documentId.split(":");
                    if (split.length == 2) {
                        String type = split[0];
                        String id = split[1];
                        Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

                        if ("image".equals(type)) {
                            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        } else if ("video".equals(type)) {
                            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        } else if ("audio".equals(type)) {
                            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        }

                        String selection = "_id = ?";
                        path = queryDataColumn(context.getContentResolver(), contentUri, selection, new String[]{id});
                    }
                    return path;
                } else if (isDownloadsDocument(authority)) {
                    Uri contentUri = Uri.parse("content://downloads/public_downloads");
                    uri = ContentUris.withAppendedId(contentUri, Long.valueOf(documentId));
                } else if (isExternalStorageDocument(authority)) {
                    // "primary:Music/a.mp3" becomes the external storage directory plus
                    // "/Music/a.mp3"; any other volume gives "".
                    String[] split = documentId.split(":");
                    if (split.length == 2) {
                        String type = split[0];
                        String id = split[1];
                        if ("primary".equalsIgnoreCase(type)) {
                            path = Environment.getExternalStorageDirectory() + "/" + id;
                        }
                        return path;
                    }
                    return path;
                } else {
                    return path;
                }
            }

            path = queryDataColumn(context.getContentResolver(), uri, null, null);
        }

        return path;
    }

    /**
     * Scheme checks here and in isFileUri ignore case and return false for a null URI.
     */
    private static boolean isContentUri(Uri uri) {
        return uri != null && "content".equalsIgnoreCase(uri.getScheme());
    }

    private static boolean isDownloadsDocument(String authority) {
        return "com.android.providers.downloads.documents".equals(authority);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static boolean isDocumentUri(Context context, Uri uri) {
        // Adds null checks before the platform check, so null inputs give false instead of
        // reaching DocumentsContract.
        return context != null && uri != null && DocumentsContract.isDocumentUri(context, uri);
    }

    private static boolean isFileUri(Uri uri) {
        return uri != null && "file".equalsIgnoreCase(uri.getScheme());
    }

    private static boolean isGooglePhotosUri(String authority) {
        return "com.google.android.apps.photos.content".equals(authority);
    }

    private static boolean isMediaDocument(String authority) {
        return "com.android.providers.media.documents".equals(authority);
    }
}
