/*
 * Turns browser messages for the "game" listener into game actions: opening a game's page URL,
 * reporting an ad view, showing a game page from fetched game data, or setting a favorite flag.
 * The message's id and the platform GUID feed the chosen GameProvider call.
 */
package com.galderia.azureus.ui.swt.browser.listener;

import com.galderia.azureus.core.messenger.browser.BrowserMessage;
import com.galderia.azureus.core.messenger.browser.listeners.AbstractBrowserMessageListener;

import java.io.IOException;
import java.util.Map;

import org.lanlelin.azureus2.core3.util.FileUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.normevel.core.utils.Utils;
import ru.normevel.search.zona.GameProvider;
import ru.quasatec.platform.PlatformManagerFactory;
import ru.quasatec.utils.BrowserFunctionInvoker;

public class GameListener extends AbstractBrowserMessageListener {
    private static final Logger LOGGER = LoggerFactory.getLogger("ru.quasatec.GameListener");
    private static final String LISTENER_ID = "game";
    private static final String ID = "id";
    private static final String OPEN_PAGE = "openPage";
    private static final String OPEN = "open";
    private static final String LIKE = "like";
    private static final String FAVORITE = "favorite";
    private static final String AD_SHOWED = "adShowed";

    public GameListener() {
        super(LISTENER_ID);
    }

    @Override
    public void handleMessage(BrowserMessage message) {
        String operationId = message.getOperationId();
        Map decodedMap = message.getDecodedMap();
        // The id is parsed as a Long for every operation. Any operation name matching none of the
        // four branches is ignored.
        Long gameId = Utils.getLong(decodedMap, ID);
        String guid = PlatformManagerFactory.getPlatformManager().getGUID();
        if (OPEN.equals(operationId)) {
            org.lanlelin.azureus2.ui.swt.Utils.launch(GameProvider.getGamePageUrl(gameId, guid));
        } else if (AD_SHOWED.equals(operationId)) {
            // The ad report takes the id as a string rather than the parsed Long.
            GameProvider.adShowed(guid, Utils.getString(decodedMap, ID));
        } else if (OPEN_PAGE.equals(operationId)) {
            try {
                BrowserFunctionInvoker.openGamePage(GameProvider.getGameById(gameId, guid));
            } catch (IOException e) {
                // A failed fetch is only logged, so no page opens.
                LOGGER.error("Ошибка получения данных о игре ID=" + gameId, e);
            }
        } else if (LIKE.equals(operationId)) {
            try {
                // Passes the absolute path of FileUtil.getUserFile("") along with the flag; a
                // failure is logged with an empty message.
                GameProvider.setFavorite(gameId, Utils.getBool(decodedMap, FAVORITE), FileUtil.getUserFile("").getAbsolutePath());
            } catch (IOException e) {
                LOGGER.error("", e);
            }
        }
    }
}
