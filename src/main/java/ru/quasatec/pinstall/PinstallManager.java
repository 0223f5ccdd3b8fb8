package ru.quasatec.pinstall;

import java.util.Map;

import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.normevel.core.download.FileDownload;
import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.StringHelper;
import ru.normevel.core.utils.Utils;
import ru.quasatec.platform.LinuxPlatformManager;
import ru.quasatec.platform.PlatformManager;
import ru.quasatec.platform.PlatformManagerFactory;
import ru.quasatec.utils.BrowserFunctionInvoker;
import ru.quasatec.variables.ComplexVariable;
import ru.quasatec.variables.Variable;
import ru.normevel.core.utils.IValueProvider;

/**
 * Partner-install offers. When the keep-alive asks (showPartnerDialog), the plug-in host is asked
 * for this machine's offer; it is shown as a page message until the user accepts or declines it,
 * and the answer is recorded. Nothing is downloaded, installed or run.
 */
public class PinstallManager {
	private static final Logger LOGGER = LoggerFactory.getLogger(PinstallManager.class);
	private static final IValueProvider<String> OFFER_URL = ComplexVariable.create("http://plugins.", Variable.ZONA_RU, "/pinstall?guid=%s");
	static final String KEY_DECIDED = "pinstall.decided";
	private static final PinstallManager INSTANCE = new PinstallManager();

	public static PinstallManager getInstance() {
		return INSTANCE;
	}

	/** Asks the keep-alive host for an offer and shows it unless the user already answered it. */
	@SuppressWarnings("unchecked")
	public void showPartnerDialog() {
		try {
			PlatformManager pm = PlatformManagerFactory.getPlatformManager();
			String answer = FileDownload.downloadUrl(String.format(OFFER_URL.getValue(), pm.getGUID()), Utils.UTF_8_CHARSET);
			if (StringHelper.isEmpty(answer) || !answer.trim().startsWith("{")) {
				return;
			}
			PinstallDef def = new PinstallDef((Map<String, Object>) JSON.parse(answer));
			if (!isDecided(def.getId())) {
				BrowserFunctionInvoker.showFullscreenSystemMessage("pinstall", def.toMap(), JSON.toString(def.toMap()), null);
			}
		} catch (Exception e) {
			LOGGER.debug("no partner offer: " + e);
		}
	}

	public boolean isDecided(String id) {
		return ("," + COConfigurationManager.getStringParameter(KEY_DECIDED, "") + ",").contains("," + id + ",");
	}

	/** Records the acceptance (reported in the keep-alive's pinstall list); nothing is installed. */
	public void onAccept(PinstallDef def, String modeExt) {
		record(def);
		PlatformManager pm = PlatformManagerFactory.getPlatformManager();
		if (pm instanceof LinuxPlatformManager) {
			((LinuxPlatformManager) pm).addPinstall(def.getId());
		}
		LOGGER.info("partner offer " + def.getId() + " accepted (" + modeExt + ")");
	}

	public void onDecline(PinstallDef def) {
		record(def);
		LOGGER.info("partner offer " + def.getId() + " declined");
	}

	private void record(PinstallDef def) {
		if (!isDecided(def.getId())) {
			String decided = COConfigurationManager.getStringParameter(KEY_DECIDED, "");
			COConfigurationManager.setParameter(KEY_DECIDED, decided.isEmpty() ? def.getId() : decided + "," + def.getId());
			COConfigurationManager.save();
		}
	}
}
