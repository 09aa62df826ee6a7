/*
 * Draws an on-screen joystick, a ringed disc with a knob that follows the finger inside it, and
 * reports the knob position to a JoystickListener. A press starts a background thread that posts a
 * report to the UI thread every delay milliseconds; a release recentres the knob and stops it.
 * Each report computes angle, then power, then direction, because getDirection reads the angle and
 * power fields the first two leave behind.
 */
package calbera.gpsent.location.joystick;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import calbera.gpsent.location.R;

public class JoystickView extends View implements Runnable {
	private Paint outlinePaint;
	private Paint fillPaint;
	private Paint knobPaint;
	private int outerRadius;
	private int knobRadius;
	private Thread thread  = new Thread(this);
	/**
	 * Milliseconds between repeated reports; 500 until setListener supplies a period.
	 */
	private long delay     = 500;
	private int knobX      = 0;
	private int knobY      = 0;
	private double centerX = 0;
	private double centerY = 0;
	private int angle      = 0;
	private int power      = 0;
	private JoystickListener listener;

	public JoystickView(Context context) {
		super(context);
		initPaints();
	}

	public JoystickView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	public JoystickView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initPaints();
	}

	private int measureSize(int measureSpec) {
		int measureMode = MeasureSpec.getMode(measureSpec);
		int size = MeasureSpec.getSize(measureSpec);
		// With no size limit from the parent, the joystick asks for 100 px per side.
		return measureMode == MeasureSpec.UNSPECIFIED ? 100 : size;
	}

	/**
	 * Degrees clockwise from straight up: right is 90 and left is -90. Example: a knob 10 px right
	 * of and 10 px above the centre gives atan(-10/10) = -45, plus 90, so 45. Straight below the
	 * centre keeps the sign of the previous angle, giving 180 or -180.
	 */
	private int getAngle() {
		if (knobX > centerX) {
			if (knobY < centerY) {
				angle = (int) (Math.atan((knobY-centerY) / (knobX-centerX)) * 57.2957795 + 90);
			} else if (knobY > centerY) {
				angle = (int) (Math.atan((knobY-centerY) / (knobX-centerX)) * 57.2957795) + 90;
			} else {
				angle = 90;
			}
		} else if (knobX < centerX) {
			if (knobY < centerY) {
				angle = (int) (Math.atan((knobY-centerY) / (knobX-centerX)) * 57.2957795 - 90);
			} else if (knobY > centerY) {
				angle = (int) (Math.atan((knobY-centerY) / (knobX-centerX)) * 57.2957795) - 90;
			} else {
				angle = -90;
			}
		} else {
			if (knobY <= centerY) {
				angle = 0;
			} else {
				if (angle < 0) {
					angle = -180;
				} else {
					angle = 180;
				}
			}
		}
		return angle;
	}

	// Maps the angle to one of eight direction sectors (1-8), 0 when idle
	private int getDirection() {
		int a = 0;
		int result = 0;
		if(power != 0 || angle != 0) {
			// a becomes the counterclockwise angle from the right: angle 0 (up) gives 90, 90 gives
			// 0, -90 gives 180 and 180 gives 270.
			if(angle <= 0) {
				a = angle *(-1) + 90;
			}
			else if(angle > 0) {
				if(angle <= 90) {
					a = 90 - angle;
				}
				else {
					a = 360 - (angle-90);
				}
			}
			// Adding half a sector (22) centres each 45-degree sector on its axis: right gives
			// 22/45+1 = 1, up 3, left 5, down 7.
			a = a + (360/16);
			result = (a / (360/8)) + 1;
			// An angle of 91 gives a = 359, and 381/45+1 = 9, which is folded back to 1.
			if(result > 8) {
				result = 1;
			}
		}
		return result;
	}

	private int getPower() {
		// Distance from the centre as a percentage of the disc radius; with radius 150, a knob 75
		// px out gives 50.
		power = (int) (100 * Math.sqrt((knobX - centerX) * (knobX - centerX) + (knobY - centerY) * (knobY - centerY)) / outerRadius);
		return power;
	}

	protected void initPaints() {
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setColor(ContextCompat.getColor(getContext(), R.color.main_circle));
		fillPaint.setStyle(Paint.Style.FILL);

		outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		outlinePaint.setColor(ContextCompat.getColor(getContext(), R.color.secondary_circle));
		outlinePaint.setStyle(Paint.Style.STROKE);

		knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		knobPaint.setColor(ContextCompat.getColor(getContext(), R.color.button));
		knobPaint.setStyle(Paint.Style.FILL);
	}

	/**
	 * The running loop reads delay before each sleep, so a new period applies from its next tick.
	 */
	public void setListener(JoystickListener listener, long period) {
		this.listener = listener;
		this.delay = period;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// painting the outer Joystick circle
		centerX = getWidth() / 2;
		// onTouchEvent and the angle maths use the centre from the most recent draw.
		centerY = getHeight() / 2;
		canvas.drawCircle((int) centerX, (int) centerY, outerRadius + 1, outlinePaint);
		canvas.drawCircle((int) centerX, (int) centerY, outerRadius, fillPaint);
		canvas.drawCircle(knobX, knobY, knobRadius, knobPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredDimension = measureSize(widthMeasureSpec);
		int heightDimension = measureSize(heightMeasureSpec);
		measuredDimension = Math.min(measuredDimension, heightDimension);
		setMeasuredDimension(measuredDimension, measuredDimension);
	}

	@Override
	protected void onSizeChanged(int width, int height, int prevWidth, int prevHeight) {
		super.onSizeChanged(width, height, prevWidth, prevHeight);
		knobX = getWidth() / 2;
		knobY = getWidth() / 2;
		int dimension = Math.min(width, height);
		// For a 400 px side, the knob radius is 50 and the disc radius is 150.
		knobRadius = (int) (0.25 * (dimension / 2));
		outerRadius = (int) ((dimension / 2) * 0.75);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		knobX = (int) event.getX();
		knobY = (int) event.getY();

		double distanceFromCenter = Math.sqrt(
				(knobX - centerX)
						* (knobX - centerX)
						+ (knobY - centerY)
						* (knobY - centerY));

		// A touch outside the disc is pulled back onto its edge along the same ray: with centre
		// (200,200) and radius 150, a touch at (500,200) is 300 away, so the knob lands at
		// (350,200).
		if (distanceFromCenter > outerRadius) {
			knobX = (int) ((knobX - centerX) * outerRadius / distanceFromCenter + centerX);
			knobY = (int) ((knobY - centerY) * outerRadius / distanceFromCenter + centerY);
		}

		invalidate();

		// Release or a cancelled gesture recentres the knob and sends a final report of angle 0,
		// power 0, direction 0.
		if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			knobX = (int) centerX;
			knobY = (int) centerY;
			thread.interrupt();
			if(listener != null) {
				listener.onMove(getAngle(), getPower(), getDirection());
			}
		}

		// ACTION_MOVE only updates knobX and knobY, which the periodic reports pick up; a press
		// replaces any running thread so only one loop reports, then sends one report at once.
		if (listener != null && event.getAction() == MotionEvent.ACTION_DOWN) {
			if(thread != null && thread.isAlive()) {
				thread.interrupt();
			}
			thread = new Thread(this);
			thread.start();
			if(listener != null) {
				listener.onMove(getAngle(), getPower(), getDirection());
			}
		}

		return true;
	}

	@Override
	protected void onDetachedFromWindow() {
		// A view removed while the knob is held stops reporting.
		thread.interrupt();
		super.onDetachedFromWindow();
	}

	@Override
	public void run() {
		while (!Thread.interrupted()) {
			// The listener and the angle, power and direction calculations run on the view's UI
			// thread, not on this loop's thread.
			post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onMove(getAngle(), getPower(), getDirection());
					}
				}
			});
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				// An interrupt during sleep clears the interrupted flag, so the loop has to exit
				// here rather than rely on the while test.
				break;
			}
		}
	}
}
