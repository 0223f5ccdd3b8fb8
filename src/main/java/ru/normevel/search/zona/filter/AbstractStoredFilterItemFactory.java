/*
 * Builds filter items from a JSON object, with each top-level key becoming one item; the JSON is
 * fetched from a URL and cached in a local file. create() reads the cache first and downloads
 * synchronously only when the cache yields nothing. Otherwise it uses the cached data and may
 * start a background refresh once the file's last update is more than a day old. The refresh check
 * and updateCache both lock the instance, so a download-and-save runs under that lock. Subclasses
 * decide how each key set turns into an item through createFilterItem.
 */
package ru.normevel.search.zona.filter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.normevel.core.utils.FileStore;
import ru.normevel.core.utils.IValueProvider;
import ru.normevel.core.utils.JSON;
import ru.normevel.search.zona.ZonaSearchProvider;

public abstract class AbstractStoredFilterItemFactory<T> implements IFilterItemFactory<List<T>> {
    private final FileStore fileStore;
    /**
     * The URL comes from a provider that is read at each download, so a changed setting applies to
     * the next fetch.
     */
    private IValueProvider<String> urlPath;

    public AbstractStoredFilterItemFactory(String localCacheDir, String localCacheFileName, IValueProvider<String> urlPath) {
        this.fileStore = new FileStore(new File(localCacheDir, localCacheFileName));
        this.urlPath = urlPath;
    }

    public String getUrlPath() {
        return this.urlPath.getValue();
    }

    @Override
    public List<IFilterItem<List<T>>> create() {
        ArrayList<IFilterItem<List<T>>> filterList = new ArrayList<IFilterItem<List<T>>>();
        // A null result from the store is the signal to fetch from the server right now instead of
        // using cached text.
        String data = this.fileStore.load();
        if (data == null) {
            try {
                // If the download throws, the exception is only printed, data stays null and
                // create returns an empty list.
                data = this.loadFromServer();
                this.fileStore.save(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Cached data is used as-is for this call even when stale; any refreshed copy is only
            // seen by a later create().
            this.updateCacheInThread();
        }
        if (data != null) {
            this.parseRequest(filterList, data);
        }
        return filterList;
    }

    @Override
    public boolean contains(IFilterItem<List<T>> criteria) {
        // Every criterion is accepted, whatever its contents.
        return true;
    }

    private void parseRequest(ArrayList<IFilterItem<List<T>>> filterList, String data) {
        @SuppressWarnings("unchecked")
        Map<String, Object> parsedData = (Map<String, Object>)JSON.parse(data);
        if (parsedData != null) {
            // Only the keys are used and their values are ignored; for example {"a":1,"b":2}
            // yields two items, built from the key sets {"a"} and {"b"}.
            for (String k : parsedData.keySet()) {
                filterList.add(this.createFilterItem(new LinkedHashSet<String>(Arrays.asList(k))));
            }
        }
    }

    protected abstract IFilterItem<List<T>> createFilterItem(LinkedHashSet<String> keys);

    private String loadFromServer() throws IOException {
        return ZonaSearchProvider.downloadUrl(this.urlPath.getValue());
    }

    // Refreshes the cached data in the background once it is older than a day
    private void updateCacheInThread() {
        // 86400000 ms is 24 hours; the time is checked again under the lock, so a caller that
        // waited while fresh data was saved does not start another thread.
        if (fileStore.getLastUpdateTime() + 86400000L < System.currentTimeMillis()) {
            synchronized (this) {
                if (fileStore.getLastUpdateTime() + 86400000L < System.currentTimeMillis()) {
                    Thread thread = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            AbstractStoredFilterItemFactory.this.updateCache();
                        }
                    }, "updateFilterCache_" + this.urlPath);
                    thread.start();
                }
            }
        }
    }

    public void updateCache() {
        try {
            synchronized (this) {
                String data = this.loadFromServer();
                // A null download leaves the existing cache file untouched.
                if (data != null) {
                    this.fileStore.save(data);
                }
            }
        } catch (IOException e) {
            // Failures are only printed, so the old cache stays in use and the age check can
            // trigger another attempt later.
            e.printStackTrace();
        }
    }
}
