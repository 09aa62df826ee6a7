/*
 * Receives each joystick report of knob angle, power and direction sector.
 */
package calbera.gpsent.location.joystick;

public interface JoystickListener {
	void onMove(int angle, int power, int direction);
}
