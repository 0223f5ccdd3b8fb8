/*
 * Receives a player's current playback position in seconds.
 */
package ru.quasatec.player;

public interface PositionListener {
	void positionChanged(double timeInSecs);
}
