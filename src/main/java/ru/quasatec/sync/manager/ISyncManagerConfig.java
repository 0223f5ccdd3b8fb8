package ru.quasatec.sync.manager;

import java.io.File;

public interface ISyncManagerConfig {
	/** null without an account. */
	String getUsername();

	/** Folder of this profile's files. */
	File getBaseDir();

	String getSyncHost();

	String getGuid();
}
