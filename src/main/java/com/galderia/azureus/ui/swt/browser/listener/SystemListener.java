/*
 * Handles browser messages for the "system" listener: update acceptance, clipboard copy and paste,
 * the search-box context menu, responses to install offers, manual update checks, and recovery
 * start or cancel. Clipboard work is posted to the SWT display thread with asyncExec, since SWT
 * widgets and clipboards must be used on that thread. The "update" and "messageResponse" branches
 * add "response" and "mode_ext" to the message map and hand it to handlePInstall. handlePInstall
 * parses the "params" JSON into a PinstallDef and routes it to PinstallManager. The "update"
 * branch acts only after setActionListener has supplied a listener.
 */
package com.galderia.azureus.ui.swt.browser.listener;

import com.galderia.azureus.core.impl.AzureusCoreImpl;
import com.galderia.azureus.core.messenger.browser.BrowserMessage;
import com.galderia.azureus.core.messenger.browser.listeners.AbstractBrowserMessageListener;
import com.galderia.azureus.ui.UIFunctions;
import com.galderia.azureus.ui.swt.browser.listener.pagelistener.StartRecoveryLauncher;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Display;
import org.lanlelin.azureus2.plugins.update.Update;
import org.lanlelin.azureus2.plugins.update.UpdateCheckInstance;
import org.lanlelin.azureus2.plugins.update.UpdateCheckInstanceListener;
import org.lanlelin.azureus2.ui.swt.mainwindow.ClipboardCopy;
import org.lanlelin.azureus2.ui.swt.mainwindow.SWTThread;
import org.lanlelin.azureus2.ui.swt.shells.MessageBoxShell;
import org.lanlelin.azureus2.ui.swt.update.UpdateMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.StringHelper;
import ru.normevel.core.utils.Utils;
import ru.normevel.search.zona.searchsource.SearchSourceRouter;
import ru.quasatec.pinstall.PinstallDef;
import ru.quasatec.pinstall.PinstallManager;
import ru.quasatec.utils.BrowserFunctionInvoker;

public class SystemListener
	extends AbstractBrowserMessageListener
{
  private static final Logger LOGGER = LoggerFactory.getLogger(SystemListener.class);

  private static final String LISTENER_ID = "system";
  private static final String START_RECOVERY = "startRecovery";
  private static final String CANCEL_RECOVERY = "cancelRecovery";
  
	/**
	 * Null until setActionListener is called; "update" messages are ignored while it is null.
	 */
	private static UIFunctions.actionListener listener = null;
  private static final String UTF8 = "UTF8";
	public SystemListener() {
		super(LISTENER_ID);
	}

	public void handleMessage(BrowserMessage msg) {
    
		// Mutable decoded message map; some branches add keys before passing it on.
		final Map params = msg.getDecodedMap();
    
		String operationId = msg.getOperationId();
		// With "params" present, an update message is treated as an accepted offer in
		// "update_browser" mode. The listener is told the action completed in either case.
		if ("update".equals(operationId)) {
		  if(listener != null) {
		    if(params.containsKey("params")) {
		      params.put("response", "accept");
		      params.put("mode_ext", "update_browser");
		      handlePInstall(params);
		    }
        listener.actionComplete(true);
		  }
		} else if("copy".equals(operationId)) {
      final String text = (String) params.get("text");
      if(!StringHelper.isEmpty(text)) {
        SWTThread.getInstance().getDisplay().asyncExec( new Runnable() {
          public void run() {
            ClipboardCopy.copyToClipBoard(text);
          }
        });
      }
    } else if("paste".equals(operationId)) {
      // The clipboard is read on the UI thread and disposed right after reading, because an SWT
      // Clipboard holds system resources. The selection range defaults to 0..0.
      final Display display = SWTThread.getInstance().getDisplay();
      display.asyncExec(new Runnable() {
        public void run() {
          Clipboard clipboard = new Clipboard(display);
          String text = (String) clipboard.getContents(TextTransfer.getInstance());
          clipboard.dispose();
          if(!StringHelper.isEmpty(text)) {
            BrowserFunctionInvoker.pasteInSearchInput(text,
                Utils.getInt(params, "start", 0), Utils.getInt(params, "end", 0));
          }
        }
      });
    } else if("searchContextMenu".equals(operationId)) {
      final Display display = SWTThread.getInstance().getDisplay();
      display.asyncExec(new Runnable() {
        public void run() {
          // Check clipboard for text to paste
          Clipboard clipboard = new Clipboard(display);
          String text = (String) clipboard.getContents(TextTransfer.getInstance());
          clipboard.dispose();
          // The last argument tells the menu whether a paste entry can be offered.
          BrowserFunctionInvoker.openSearchInputContextMenu(Utils.getInt(params, "x", 0),
              Utils.getInt(params, "y", 0), Utils.getString(params, "text"),
              Utils.getInt(params, "start", 0), Utils.getInt(params, "end", 0),
                  !(StringHelper.isEmpty(text)));
        }
      });
    } else if("messageResponse".equals(operationId)) {
      // The browser's own "response" value decides between accept and decline in "full" mode.
      params.put("mode_ext", "full");
      handlePInstall(params);
    } else if("checkUpdate".equals(operationId)) {
      UpdateMonitor um = UpdateMonitor.getSingleton( AzureusCoreImpl.getSingleton());
      um.performCheck(true, false, false, new UpdateCheckInstanceListener() {
          public void cancelled(UpdateCheckInstance instance)
          {
          }
          
          // An update counts only if it has at least one downloader. With none, the settings page
          // check is reset and an information box reports no updates; found updates get no
          // handling here.
          public void complete(UpdateCheckInstance instance)
          {
            boolean hasUpdate = false; 
            Update[] updates = instance.getUpdates();
            for(Update update : updates)
              if(update.getDownloaders().length > 0) {
                hasUpdate = true;
                break;
              }
            if(!hasUpdate) {
              BrowserFunctionInvoker.settingsPageUpdatesCheck(false);
              MessageBoxShell m = new MessageBoxShell(SWT.ICON_INFORMATION | SWT.OK, "window.update.noupdates", (String[]) null);
              m.open(null);
            }
          }
        });
    } else if(START_RECOVERY.equals(operationId)) {
      // Runs synchronously on the thread that delivered the message.
      new StartRecoveryLauncher().run();
    } else if(CANCEL_RECOVERY.equals(operationId)) {
      SearchSourceRouter.getInstance().cancelLoad();
    }
	}

  @SuppressWarnings("unchecked")
  public static void handlePInstall(Map<String, Object> params) {
    String response = (String) params.get("response");
    String pinstallParams = (String) params.get("params");
    
    boolean accepted = "accept".equals(response);
    
    try
    {
      PinstallDef d = new PinstallDef((Map<String, Object>) JSON.parse(pinstallParams));
      if(accepted)
        PinstallManager.getInstance().onAccept(d, Utils.getString(params, "mode_ext", ""));
      else 
        PinstallManager.getInstance().onDecline(d);
    } catch (Exception e)
    {
      LOGGER.error("", e);
    }
  }
  
  public static void setActionListener(UIFunctions.actionListener l) {
    listener = l;
  }
}
