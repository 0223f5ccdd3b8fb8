// Stand-in for the host's SWT UI framework: a message between the page and Java listeners.
package com.galderia.azureus.core.messenger.browser;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.util.ajax.JSON;

public class BrowserMessage {
	private final String listenerId;
	private final String operationId;
	private final Map<String, Object> params;

	public BrowserMessage(String listenerId, String operationId, Map<String, ?> params) {
		this.listenerId = listenerId;
		this.operationId = operationId;
		this.params = params == null ? new HashMap<String, Object>() : new HashMap<String, Object>(params);
	}

	/** From the page: params is a JSON object text, or null/empty for none. */
	@SuppressWarnings("unchecked")
	public BrowserMessage(String listenerId, String operationId, String json) {
		this(listenerId, operationId, json == null || json.trim().isEmpty() ? null : (Map<String, Object>) JSON.parse(json));
	}

	public String getListenerId() {
		return listenerId;
	}

	public String getOperationId() {
		return operationId;
	}

	public Map<String, Object> getDecodedMap() {
		return params;
	}

	public String toString() {
		return listenerId + "." + operationId + " " + params;
	}
}
