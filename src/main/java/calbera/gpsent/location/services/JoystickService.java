/*
 * Shows a draggable floating joystick over other apps and turns its movements into steps of the
 * shared location in Configuration. Each joystick move with power above 30 stores its angle in
 * heading, then moveLocation offsets Configuration.location along that heading and saves it.
 * Releasing a drag saves the overlay position in Configuration, so the next onCreate places the
 * joystick there. Configuration is static state shared with the other services, which read the
 * location this service changes.
 */
package calbera.gpsent.location.services;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.maps.model.LatLng;

import calbera.gpsent.location.R;
import calbera.gpsent.location.base.Configuration;
import calbera.gpsent.location.base.LocationHelper;
import calbera.gpsent.location.util.DisplayHelper;
import calbera.gpsent.location.util.FloatingViewDragger;
import calbera.gpsent.location.joystick.JoystickListener;
import calbera.gpsent.location.joystick.JoystickView;

public class JoystickService extends Service
{

	private WindowManager windowManager;
	private View overlayView;
	/**
	 * Angle from the last joystick move strong enough to count, read by moveLocation to pick the
	 * step direction.
	 */
	private int heading;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		Point p = DisplayHelper.getDisplaySize(this);

		// The overlay is a TYPE_PHONE window sized to its content and not focusable, so key input
		// still goes to the app underneath.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

		params.gravity = Gravity.TOP | Gravity.START;
		// A stored coordinate of -1 means no saved position, so the joystick starts at the left
		// edge and halfway down the screen, e.g. y = 960 on a display 1920 pixels high.
		params.x = Configuration.joystickPosition.x == -1 ? 0 : Configuration.joystickPosition.x;
		params.y = Configuration.joystickPosition.y == -1 ? p.y / 2 : Configuration.joystickPosition.y;

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		overlayView = inflater.inflate(R.layout.joystick, null);

		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		windowManager.addView(overlayView, params);

		overlayView.setOnTouchListener(FloatingViewDragger.makeDraggable(overlayView, new FloatingViewDragger.OnDragReleaseListener()
		{
			@Override
			public void onRelease(int x, int y)
			{
				Configuration.joystickPosition = new Point(x, y);
				Configuration.save(JoystickService.this);
			}
		}));

		JoystickView joystickView = overlayView.findViewById(R.id.joystickView);
		joystickView.setListener(new JoystickListener()
		{
			@Override
			public void onMove(int angle, int power, int direction)
			{
				// Moves with power of 30 or less are ignored as a dead zone, so light touches
				// leave heading and the location unchanged.
				if (power > 30)
				{
					heading = angle;
					moveLocation();
				}
			}
		}, Configuration.updateInterval);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The overlay is removed only if it was created, and the field is then cleared so it is
		// not removed twice.
		if (overlayView != null)
		{
			windowManager.removeView(overlayView);
		}
		overlayView = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		return START_STICKY;
	}

	private void moveLocation()
	{
		LatLng loc = Configuration.location;

		try
		{
			// The step length is speed divided by 2000, e.g. speed 10 gives 0.005 per move; any
			// exception leaves the previous location unchanged.
			Configuration.location = LocationHelper.offsetLatLng(loc.latitude, loc.longitude, heading, Configuration.speed / 2000.0f);
			Configuration.save(this);
		} catch (Exception ignored)
		{
		}
	}
}
