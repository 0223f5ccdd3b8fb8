/*
 * Optional operating-system features; the Linux platform manager reports none of them.
 */
package ru.quasatec.platform;

public enum PlatformManagerCapabilities {
	SysTrayIcon, IsWin7OrLater, ProcidDllMerged
}
