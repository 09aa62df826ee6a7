/*
 * Reads the display size in pixels through the window manager, so it needs no Activity or View.
 */
package calbera.gpsent.location.util;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

public class DisplayHelper {
    /**
     * The display's size in pixels; works from a Service too.
     */
    public static Point getDisplaySize(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        return size;
    }
}
