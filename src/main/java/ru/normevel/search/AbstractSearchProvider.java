package ru.normevel.search;

import java.util.Map;

import ru.normevel.core.utils.IRunnableWithException;
import ru.normevel.core.utils.ValueHolder;

/** A search back end (the film index, music, TV...): runs a query and names its kind of result. */
public abstract class AbstractSearchProvider {
	public abstract SearchResults search(Map<String, String> params) throws ZonaSearchException;

	public abstract String getSearchType();

	public abstract String getName();

	/** Wraps a search in the provider's sign-in (cookies are kept in the holder); none by default. */
	public IRunnableWithException<Exception> wrapLogin(IRunnableWithException<Exception> toRun, Map<String, String> params,
			ValueHolder<Map<String, Object>> cookies) {
		return toRun;
	}

	/** Whether the provider is in use. */
	public boolean isEnabled() {
		return true;
	}
}
