// Stand-in for the host's SWT UI framework: file associations. There is nothing to associate here.
package org.lanlelin.azureus2.ui.swt.associations;

public class AssociationChecker {
	public static void checkAssociations() {
	}
}
