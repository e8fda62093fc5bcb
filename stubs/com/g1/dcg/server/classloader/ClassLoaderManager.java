// Stand-in for the host's class-loader manager: the platform loader and the named (module archive) loaders are this program's
// own class loader, which holds every stage class here.
package com.g1.dcg.server.classloader;

public class ClassLoaderManager {
    public ClassLoader getClassLoader() {
        return ClassLoaderManager.class.getClassLoader();
    }

    public ClassLoader getNamedClassLoader(String name) {
        return ClassLoaderManager.class.getClassLoader();
    }
}
