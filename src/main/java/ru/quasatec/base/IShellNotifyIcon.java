package ru.quasatec.base;

/** The native tray-icon bridge a patched tray item talks to (Windows 7+ only; no members used here). */
public interface IShellNotifyIcon {
}
