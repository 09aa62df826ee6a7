/*
 * Keeps a test location provider filled with the location held in Configuration. onCreate replaces
 * any existing test provider under the network provider name and starts a background thread loop
 * that pushes Configuration.location every updateInterval milliseconds. onStartCommand runs the
 * service in the foreground and starts JoystickService, which changes that location. onDestroy
 * stops the loop, removes the provider and stops the joystick.
 */
package calbera.gpsent.location.services;

import android.app.Service;
import android.content.Intent;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;

import calbera.gpsent.location.base.Configuration;
import calbera.gpsent.location.base.LocationHelper;
import calbera.gpsent.location.util.MockLocation;

public class MockGpsService extends Service
{

	private LocationManager locationManager;
	private Handler handler;
	private HandlerThread handlerThread;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

		// Any test provider left from an earlier run is removed before a new one is added.
		removeMockProvider();
		addMockProvider();

		handlerThread = new HandlerThread(LocationHelper.getThreadName(), Process.THREAD_PRIORITY_FOREGROUND);
		handlerThread.start();

		// Re-posts itself to push the mock location at a fixed interval
		handler = new Handler(handlerThread.getLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				try
				{
					// Sleeping on the handler thread keeps the main thread free; the re-sent
					// message 0 keeps the loop going until onDestroy removes it.
					Thread.sleep(Configuration.updateInterval);
					pushLocation();
					sendEmptyMessage(0);
				} catch (InterruptedException ex)
				{
					// The interrupt flag is restored and no new message is sent, so the loop ends.
					Thread.currentThread().interrupt();
				}
			}
		};
		handler.sendEmptyMessage(0);
	}

	@Override
	public void onDestroy()
	{
		// Pending loop messages are cleared before the thread quits, so no push comes after the
		// provider is removed.
		handler.removeMessages(0);
		handlerThread.quit();

		removeMockProvider();

		LocationHelper.stopService(this, JoystickService.class);

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		startForeground(1, LocationHelper.buildNotification(this));
		LocationHelper.startService(this, JoystickService.class);
		return START_STICKY;
	}

	private void pushLocation()
	{
		try
		{
			//noinspection ResourceType
			locationManager.setTestProviderLocation(LocationManager.NETWORK_PROVIDER, MockLocation.updateLocation(Configuration.location));
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void removeMockProvider()
	{
		try
		{
			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
				locationManager.removeTestProvider(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void addMockProvider()
	{
		try
		{
			locationManager.addTestProvider(LocationManager.NETWORK_PROVIDER, false, false, false, false, false, false, false, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
		} catch (SecurityException ex)
		{
			LocationHelper.showMockError(this);
			return;
		}

		if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			locationManager.setTestProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}
}
