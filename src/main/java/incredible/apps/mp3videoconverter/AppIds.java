package incredible.apps.mp3videoconverter;

import incredible.apps.mp3videoconverter.pro.R;

/**
 * Styleable attribute arrays read by the custom views.
 */
public class AppIds {

    public static final class RectLayoutStyles {
        /**
         * view/RectLayout's attributes: index 0 the icon drawable, 1 the label.
         */
        public static final int[] RectLayout = {R.attr.rectIcon, R.attr.rectLabel};
    }
}
