package ru.quasatec.platform;

import java.util.Map;
import java.util.Set;

import ru.quasatec.base.IShellNotifyIcon;
import ru.quasatec.plugins.platform.PlatformManagerException;

/** What the program asks of the operating system: identity, install facts, start at login, file association. */
public interface PlatformManager extends IShellNotifyIcon {
	boolean hasCapability(PlatformManagerCapabilities capability);

	boolean isWin7OrLater();

	String getGUID();

	Long getInstallDate();

	void setInstallDate(Long date);

	/** The installer's language as a Windows language id ("1033", "1049", "1058"). */
	String getInstallLangId();

	String getOsArch();

	String getPartnerId();

	String getUserAgent();

	/** Ids of the partner installs the user accepted. */
	Set<String> getPinstall();

	void updateCampaignId(Map<String, Object> params);

	boolean getRunAtLogin() throws PlatformManagerException;

	void setRunAtLogin(boolean run) throws PlatformManagerException;

	boolean isApplicationRegistered() throws PlatformManagerException;

	void registerApplication() throws PlatformManagerException;

	void unregisterApplication() throws PlatformManagerException;

	String getShortPathName(String path) throws PlatformManagerException;
}
