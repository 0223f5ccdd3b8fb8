/*
 * Keeps every persistent fact in COConfigurationManager string settings and saves it there,
 * creating the GUID on first request. Run at login and application registration are each a desktop
 * entry file whose presence is the current state; setEntry writes or deletes both, and the Exec
 * line holds this process's own command line. The configuration and data folders are fixed when
 * the object is created.
 */
package ru.quasatec.platform;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.lanlelin.azureus2.core3.config.COConfigurationManager;

import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.StringHelper;
import ru.quasatec.plugins.platform.PlatformManagerException;

/**
 * The platform on Linux: a GUID and the install date kept in the configuration, the install
 * language from the system locale, start at login through an XDG autostart entry, the application
 * (and its .torrent / magnet: handling) registered through a desktop entry. No Windows capability.
 */
public class LinuxPlatformManager implements PlatformManager {
	static final String DESKTOP_FILE = "backend.desktop";
	/**
	 * Configuration keys; the pinstall value is a comma-separated list of ids.
	 */
	static final String KEY_GUID = "platform.guid", KEY_INSTALL_DATE = "platform.install.date",
			KEY_PINSTALL = "platform.pinstall", KEY_CAMPAIGN = "platform.campaign";

	private final File configHome, dataHome;

	public LinuxPlatformManager() {
		this(xdg("XDG_CONFIG_HOME", ".config"), xdg("XDG_DATA_HOME", ".local/share"));
	}

	/**
	 * Takes the two base folders directly, so the entry files can be placed anywhere.
	 */
	LinuxPlatformManager(File configHome, File dataHome) {
		this.configHome = configHome;
		this.dataHome = dataHome;
	}

	/**
	 * A set and non-empty variable wins; otherwise the folder is under the home, so with
	 * XDG_CONFIG_HOME unset and home /home/u the result is /home/u/.config.
	 */
	private static File xdg(String env, String underHome) {
		String dir = System.getenv(env);
		return !StringHelper.isEmpty(dir) ? new File(dir) : new File(System.getProperty("user.home"), underHome);
	}

	public boolean hasCapability(PlatformManagerCapabilities capability) {
		return false;
	}

	public boolean isWin7OrLater() {
		return false;
	}

	/**
	 * Synchronized so two first callers cannot each make and save a different GUID; once stored,
	 * the same value is returned each time.
	 */
	public synchronized String getGUID() {
		String guid = COConfigurationManager.getStringParameter(KEY_GUID, null);
		if (StringHelper.isEmpty(guid)) {
			guid = UUID.randomUUID().toString().toUpperCase(Locale.ROOT);
			COConfigurationManager.setParameter(KEY_GUID, guid);
			COConfigurationManager.save();
		}
		return guid;
	}

	public Long getInstallDate() {
		String date = COConfigurationManager.getStringParameter(KEY_INSTALL_DATE, null);
		try {
			// A missing, empty or non-numeric value gives null rather than an exception.
			return StringHelper.isEmpty(date) ? null : Long.valueOf(date);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public void setInstallDate(Long date) {
		// Null is stored as "", which getInstallDate reads back as null.
		COConfigurationManager.setParameter(KEY_INSTALL_DATE, date == null ? "" : date.toString());
		COConfigurationManager.save();
	}

	public String getInstallLangId() {
		String lang = Locale.getDefault().getLanguage();
		// Only Russian and Ukrainian are told apart; any other language gives the English id 1033.
		return "ru".equals(lang) ? "1049" : "uk".equals(lang) ? "1058" : "1033";
	}

	public String getOsArch() {
		return System.getProperty("os.arch");
	}

	public String getPartnerId() {
		return null;
	}

	public String getUserAgent() {
		return null;
	}

	public Set<String> getPinstall() {
		Set<String> ids = new LinkedHashSet<String>();
		// Splitting "" gives one empty part, which is skipped, so no setting means an empty set.
		for (String id : COConfigurationManager.getStringParameter(KEY_PINSTALL, "").split(",")) {
			if (!id.isEmpty()) {
				ids.add(id);
			}
		}
		return ids;
	}

	/** Records an accepted partner install (PinstallManager). */
	public void addPinstall(String id) {
		// The set drops a repeated id and keeps insertion order in the saved text.
		Set<String> ids = getPinstall();
		ids.add(id);
		COConfigurationManager.setParameter(KEY_PINSTALL, StringHelper.concat(ids, ","));
		COConfigurationManager.save();
	}

	public void updateCampaignId(Map<String, Object> params) {
		COConfigurationManager.setParameter(KEY_CAMPAIGN, JSON.toString(params));
	}

	File getAutostartFile() {
		return new File(configHome, "autostart/" + DESKTOP_FILE);
	}

	File getApplicationFile() {
		return new File(dataHome, "applications/" + DESKTOP_FILE);
	}

	public boolean getRunAtLogin() {
		// True only while the autostart file exists as a regular file.
		return getAutostartFile().isFile();
	}

	public void setRunAtLogin(boolean run) throws PlatformManagerException {
		setEntry(getAutostartFile(), run, "");
	}

	public boolean isApplicationRegistered() {
		return getApplicationFile().isFile();
	}

	public void registerApplication() throws PlatformManagerException {
		// The MimeType line makes the entry handle .torrent files and magnet links, and its
		// presence also adds " %U" to Exec.
		setEntry(getApplicationFile(), true, "MimeType=application/x-bittorrent;x-scheme-handler/magnet;\n");
	}

	public void unregisterApplication() throws PlatformManagerException {
		setEntry(getApplicationFile(), false, "");
	}

	public String getShortPathName(String path) {
		return path;
	}

	/**
	 * When present is false the file is removed if it exists; otherwise it is created or
	 * overwritten whole.
	 */
	private void setEntry(File file, boolean present, String extra) throws PlatformManagerException {
		try {
			if (!present) {
				Files.deleteIfExists(file.toPath());
				return;
			}
			file.getParentFile().mkdirs();
			// Only a non-empty extra adds the %U placeholder, so the autostart entry starts with
			// no file or URL arguments.
			String entry = "[Desktop Entry]\nType=Application\nName=Back end\nExec=" + getCommand() + (extra.isEmpty() ? "" : " %U")
					+ "\nTerminal=false\n" + extra;
			Files.write(file.toPath(), entry.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new PlatformManagerException("cannot write " + file, e);
		}
	}

	/** The command line this program was started with, so the entry starts it the same way. */
	private static String getCommand() {
		// When the platform cannot report the command, "java" is used, and unknown arguments count
		// as none.
		ProcessHandle.Info info = ProcessHandle.current().info();
		StringBuilder sb = new StringBuilder(quote(info.command().orElse("java")));
		for (String arg : info.arguments().orElse(new String[0])) {
			sb.append(' ').append(quote(arg));
		}
		return sb.toString();
	}

	private static String quote(String arg) {
		// Arguments made only of word characters and @%+=:,./- stay bare, so /usr/bin/java stays
		// as it is, while my dir becomes "my dir" in double quotes with backslash, quote, dollar
		// and backtick escaped.
		return arg.matches("[\\w@%+=:,./-]+") ? arg : "\"" + arg.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`") + "\"";
	}
}
