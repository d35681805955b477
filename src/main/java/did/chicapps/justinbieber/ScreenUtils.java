/*
 * Small helpers that read the screen's size class and width from the context's resources.
 */
package did.chicapps.justinbieber;

import android.content.Context;
import android.content.res.Configuration;

public class ScreenUtils {

    /**
     * True for a large or xlarge screen layout.
     */
    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
            & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The size constants rise from small through xlarge, so one comparison covers both large
        // and xlarge.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getScreenWidthPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
