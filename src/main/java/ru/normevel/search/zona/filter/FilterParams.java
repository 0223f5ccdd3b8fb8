package ru.normevel.search.zona.filter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Search parameters the settings supply ("adult": whether adult titles are shown). */
public class FilterParams {
	public interface IParamValueProvider {
		Object getParamValue();
	}

	private static final FilterParams INSTANCE = new FilterParams();
	private final Map<String, IParamValueProvider> providers = new ConcurrentHashMap<String, IParamValueProvider>();

	public static FilterParams getInstance() {
		return INSTANCE;
	}

	public void setParamValueProvider(String name, IParamValueProvider provider) {
		providers.put(name, provider);
	}

	/** Adult titles are hidden until the settings say otherwise. */
	public boolean isAdultEnabled() {
		IParamValueProvider p = providers.get("adult");
		return p != null && Boolean.TRUE.equals(p.getParamValue());
	}
}
