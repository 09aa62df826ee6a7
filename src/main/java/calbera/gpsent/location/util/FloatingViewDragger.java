/*
 * Makes a window-manager overlay view draggable. The returned touch listener records the window
 * position and raw touch point on press, moves the window by the finger's offset on each move
 * while keeping it on the display, and reports the final position on release.
 */
package calbera.gpsent.location.util;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class FloatingViewDragger {
	public static View.OnTouchListener makeDraggable(final View floatingView, final OnDragReleaseListener listener) {
		return new View.OnTouchListener() {
			// Read once when the listener is built; the view must already have WindowManager
			// layout params, and each move mutates this same object.
			private final WindowManager.LayoutParams params = (WindowManager.LayoutParams) floatingView.getLayoutParams();
			private float touchX, touchY;
			private int startX, startY;

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				try {
					switch (motionEvent.getAction()) {
						case MotionEvent.ACTION_DOWN:
							startX = params.x;
							startY = params.y;
							touchX = motionEvent.getRawX();
							touchY = motionEvent.getRawY();
							break;
						case MotionEvent.ACTION_UP:
							if (listener != null) {
								listener.onRelease(params.x, params.y);
							}
							break;
						case MotionEvent.ACTION_MOVE:
							final Context context = view.getContext();
							final Point size = DisplayHelper.getDisplaySize(context);

							//Calculate new x & y
							int x = (int) (motionEvent.getRawX() - touchX) + startX;
							int y = (int) (motionEvent.getRawY() - touchY) + startY;

							//If too far off-screen
							if (x <= 0) {
								params.x = 0;
							} else if (x > size.x - view.getWidth()) {
								params.x = size.x - view.getWidth();
								startX = params.x;
							} else {
								params.x = x;
							}

							//If too far off-screen
							if (y <= 0) {
								params.y = 0;
							} else if (y > size.y - view.getHeight()) {
								params.y = size.y - view.getHeight();
								startY = params.y;
							} else {
								params.y = y;
							}
							((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(view, params);
							break;
					}
				} catch (Exception e) {
					// Failures are printed, and the touch is still reported as handled.
					e.printStackTrace();
				}
				return true;
			}
		};
	}

	public interface OnDragReleaseListener {
		void onRelease(int x, int y);
	}
}
