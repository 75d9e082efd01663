package cern.fesa.utils.service;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.NoSuchElementException;
import java.util.ServiceLoader;

/**
 * Loads a service implementation from a version-specific jar, declared there in
 * META-INF/services/&lt;service type&gt;. The jar's classes see the caller's classes.
 */
public class VersionedServiceLocator
{
    /**
     * @return the first implementation of the type declared in the jar
     * @throws NoSuchElementException when the jar declares none
     */
    public static <T> T getService(File jar, Class<T> type) throws Exception
    {
        URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, type.getClassLoader());
        return ServiceLoader.load(type, loader).iterator().next();
    }
}
