// Stand-in for the "zxulrunner10" browser-engine plug-in (SWT's Browser uses WebKitGTK here): the
// folder plugins/zxulrunner10 with plugin.properties naming this class and a placeholder xul.dll.
package ru.quasatec.plugins.zxulrunner10;

import org.lanlelin.azureus2.plugins.Plugin;
import org.lanlelin.azureus2.plugins.PluginInterface;

public class XulRunnerPlugin implements Plugin {
	public void initialize(PluginInterface pi) {
	}
}
