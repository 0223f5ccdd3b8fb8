/*
 * The kinds of notification, one for each Notification subclass shown.
 */
package ru.quasatec.feature.notifications;

public enum NotificationType {
	MOVIE_OF_THE_DAY, QUALITY, SERIES, TRANSLATION_START
}
