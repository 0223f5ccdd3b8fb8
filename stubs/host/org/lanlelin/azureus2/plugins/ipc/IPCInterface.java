// Stand-in for the host BitTorrent-client framework.
package org.lanlelin.azureus2.plugins.ipc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Calls a plug-in object's public method by name, choosing the one whose parameters take the arguments. */
public class IPCInterface {
	private final Object target;

	public IPCInterface(Object target) {
		this.target = target;
	}

	private Method find(String name, Object[] args) {
		for (Method m : target.getClass().getMethods()) {
			if (!m.getName().equals(name) || m.getParameterCount() != args.length) {
				continue;
			}
			Class<?>[] types = m.getParameterTypes();
			boolean ok = true;
			for (int i = 0; i < args.length && ok; i++) {
				Class<?> t = types[i].isPrimitive() ? java.lang.invoke.MethodType.methodType(types[i]).wrap().returnType() : types[i];
				ok = args[i] == null ? !types[i].isPrimitive() : t.isInstance(args[i]);
			}
			if (ok) {
				return m;
			}
		}
		return null;
	}

	public boolean canInvoke(String name, Object[] args) {
		return find(name, args == null ? new Object[0] : args) != null;
	}

	public Object invoke(String name, Object[] args) throws IPCException {
		Object[] a = args == null ? new Object[0] : args;
		Method m = find(name, a);
		if (m == null) {
			throw new IPCException("no method " + name + " on " + target.getClass().getName());
		}
		try {
			m.setAccessible(true);
			return m.invoke(target, a);
		} catch (InvocationTargetException e) {
			throw new IPCException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new IPCException(e);
		}
	}
}
