/*
 * Lets Picasso load thumbnails for URIs whose scheme is video. The URI path is taken as a local
 * video file, a micro-size frame is extracted, and the result is reported as loaded from disk.
 */
package incredible.apps.mp3videoconverter.conversion;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

public class VideoRequestHandler extends RequestHandler {

    public static String scheme = "video";

    @Override
    public boolean canHandleRequest(Request request) {
        // Compared case-sensitively against the static scheme field.
        String scheme = request.uri.getScheme();
        return (VideoRequestHandler.scheme.equals(scheme));
    }

    @Override
    public Result load(Request request, int networkPolicy) {
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(request.uri.getPath(),
                MediaStore.Video.Thumbnails.MICRO_KIND);
        return new Result(bitmap, Picasso.LoadedFrom.DISK);
    }
}
