// Stand-in for the host's class-loader manager: the platform loader is this program's own class loader; a named
// (module archive) loader is the one made over a CAR's classes while that CAR is deployed, and this program's
// loader for any other name.
package com.g1.dcg.server.classloader;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class ClassLoaderManager {
    private final Map<String, URLClassLoader> namedClassLoaders = Collections.synchronizedMap(new HashMap<>());

    public ClassLoader getClassLoader() {
        return ClassLoaderManager.class.getClassLoader();
    }

    public ClassLoader getNamedClassLoader(String name) {
        ClassLoader classLoader = namedClassLoaders.get(name);
        return classLoader != null ? classLoader : getClassLoader();
    }

    /** Makes the loader of that name over the given class path, with this program's loader as parent. */
    public ClassLoader createNamedClassLoader(String name, URL[] classPath) {
        URLClassLoader classLoader = new URLClassLoader(name, classPath, getClassLoader());
        namedClassLoaders.put(name, classLoader);
        return classLoader;
    }

    /** Drops and closes the loader of that name, if there is one. */
    public void removeNamedClassLoader(String name) {
        IOUtils.closeQuietly(namedClassLoaders.remove(name));
    }
}
