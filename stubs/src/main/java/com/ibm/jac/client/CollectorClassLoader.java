// Stand-in for the collector host framework (com.ibm.jac), which cannot be had here. Written from
// its callers in this project only: the class loader the host loads a collector with.
package com.ibm.jac.client;

import java.io.IOException;
import java.io.InputStream;

/**
 * Defines the collector's own classes itself, from the class files its parent can read, so that
 * they belong to this loader. The Java platform and the host (com.ibm.jac) come from the parent.
 */
public class CollectorClassLoader extends ClassLoader
{
	private final String collectorClassName;

	public CollectorClassLoader(String collectorClassName, ClassLoader parent)
	{
		super(parent);
		this.collectorClassName = collectorClassName;
	}

	public String getCollectorClassName()
	{
		return collectorClassName;
	}

	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
	{
		if (name.startsWith("com.ibm.jac.")) {
			return super.loadClass(name, resolve);
		}
		synchronized (getClassLoadingLock(name)) {
			Class<?> c = findLoadedClass(name);
			if (c == null) {
				try {
					c = getPlatformClassLoader().loadClass(name);
				} catch (ClassNotFoundException e) {
					c = findClass(name);
				}
			}
			if (resolve) {
				resolveClass(c);
			}
			return c;
		}
	}

	protected Class<?> findClass(String name) throws ClassNotFoundException
	{
		try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
			if (in == null) {
				throw new ClassNotFoundException(name);
			}
			byte[] bytes = in.readAllBytes();
			return defineClass(name, bytes, 0, bytes.length);
		} catch (IOException e) {
			throw new ClassNotFoundException(name, e);
		}
	}
}
