/*
 * Class loader that searches a folder, and the jars directly inside it, before delegating to the
 * loader of this class. This reverses the usual parent-first order for every class outside java.*,
 * so a class in the folder shadows the program's own copy.
 */
package com.renrilin.lang;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads classes from a folder that came after the start (an unzipped patch): its classes and the jar files in it,
 * before those of the running program.
 */
public class DynamicClassLoader extends URLClassLoader {

    public DynamicClassLoader(File dir) throws MalformedURLException {
        super(urls(dir), DynamicClassLoader.class.getClassLoader());
    }

    private static URL[] urls(File dir) throws MalformedURLException {
        final List<URL> urls = new ArrayList<URL>();
        urls.add(dir.toURI().toURL());
        // Only .jar files at the top of the folder are added; listFiles returns null when dir is
        // not a readable directory, and then only the folder itself is searched.
        final File[] jars = dir.listFiles((d, name) -> name.endsWith(".jar"));
        if (jars != null) {
            for (File jar : jars) {
                urls.add(jar.toURI().toURL());
            }
        }
        return urls.toArray(new URL[0]);
    }

    @Override
    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class<?> c = findLoadedClass(name);
        // java.* classes always go to the parent, because the JVM refuses to define them in any
        // other loader.
        if (c == null && !name.startsWith("java.")) {
            try {
                c = findClass(name);
            } catch (ClassNotFoundException e) {
                // not in the folder: the program's own
            }
        }
        if (c == null) {
            // Falls back to the usual parent-first lookup for anything the folder lacks, and
            // resolves the class there when asked.
            return super.loadClass(name, resolve);
        }
        if (resolve) {
            resolveClass(c);
        }
        return c;
    }
}
