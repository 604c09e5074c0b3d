package incredible.apps.mp3videoconverter.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.VideoView;

/**
 * VideoView that can be sized to fit a video inside the screen, keeping the video's shape.
 */
public class ResizeVideoView extends VideoView {

    public ResizeVideoView(Context context) {
        super(context);
    }

    public ResizeVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizeVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the layout size to the largest one of the video's aspect ratio that fits the screen.
     * A zero size leaves the layout as it is.
     */
    public void resize(int screenW, int screenH, int videoW, int videoH) {
        if (screenW == 0 || screenH == 0 || videoW == 0 || videoH == 0)
            return;

        ViewGroup.LayoutParams lp = getLayoutParams();
        if ((long) videoW * screenH > (long) screenW * videoH) {
            // Wider than the screen: full width.
            lp.width = screenW;
            lp.height = (int) ((long) screenW * videoH / videoW);
        } else {
            lp.width = (int) ((long) screenH * videoW / videoH);
            lp.height = screenH;
        }
        setLayoutParams(lp);
    }
}
