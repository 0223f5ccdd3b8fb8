/*
 * The stages of a broadcast, parsed by their exact constant names.
 */
package ru.normevel.broadcast;

public enum BroadcastState {
	ANNOUNCED, ONLINE, FINISHED
}
