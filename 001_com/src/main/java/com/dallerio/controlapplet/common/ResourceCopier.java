/*
 * Singleton that pulls "<name>.dll" out of "<name>.jar" and writes its bytes to a destination
 * path. init must be called first, because copyDLL returns at once while rootClass is null.
 * copyDLL finds the jar in one of three ways. If the root class came from a jar and a host URL is
 * set, it opens the jar under the host's "lib/" path. If the class is in a jar but there is no
 * host URL, it looks in the "lib" folder beside that jar. If the class was not loaded from a jar,
 * it searches the runtime classpath.
 */
package com.dallerio.controlapplet.common;

import com.dallerio.library.io.ExtendedFile;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.jar.JarFile;

/**
 * Singleton to copy resources from their location to somewhere else, for example copying dlls
 */
public class ResourceCopier {
    private static ResourceCopier ourInstance = new ResourceCopier();

    public static ResourceCopier getInstance() {
        return ourInstance;
    }

    private Class rootClass;
    private URL hostURL;

    private ResourceCopier() {
    }

    public void init(Class argRootClass, URL argHostURL) {
        rootClass = argRootClass;
        hostURL = argHostURL;
    }

    // copyDLL takes the name of the dll and the destination it is written to.
    public void copyDLL(final String dllName,  final  String destination) {

        if (rootClass == null) {
            System.out.println("ReourceCopier::copyDLL: failed - rootClass not set");
            return;
        }

        boolean classInJarFile = true;
        URL resource = rootClass.getResource(rootClass.getSimpleName() + ".class");
        String classPathLocation = resource.toString();
        classPathLocation = classPathLocation.toLowerCase();
        // The test only looks for the text "jar" anywhere in the lower-cased resource URL, as in
        // "jar:file:/x/app.jar!/pkg/Main.class".
        if (!classPathLocation.contains("jar")) {
            classInJarFile = false;
        }

        if (classInJarFile) {

            // if the class is in a jar file, it might have been opened as applet and
            // we need a different mechanism to find the dll
            if (hostURL != null) {
                try {
                    URL dllURL = new URL("jar:" + hostURL + "lib/" + dllName + ".jar" + "!/");
                    JarURLConnection connection = (JarURLConnection) dllURL.openConnection();
                    // Turning caching off makes the connection fetch the jar again instead of
                    // reusing a cached copy.
                    connection.setUseCaches(false);
                    JarFile jarFile = connection.getJarFile();
                    JarResources jarResources = new JarResources(jarFile);
                    byte[] data = jarResources.getResource(dllName + ".dll");
                    IOHandler.writeBinaryFile(destination, data);
                } catch (MalformedURLException e) {
                    System.err.println("Failed to load " + dllName + ".dll: " + e);
                } catch (IOException e) {
                    System.err.println("Failed to load " + dllName + ".dll: " + e);
                }
            }

            else {      // application, but located in a jar file
                try {
                    File jarFile = new ExtendedFile(rootClass.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
                    // The jar is taken to sit in a "lib" folder next to the jar or folder that
                    // holds rootClass, for example "/opt/app/lib/foo.jar".
                    String pathToLibs = jarFile.getParentFile().getPath() + File.separator + "lib" + File.separator + dllName + ".jar";
                    JarResources jarResources = new JarResources(pathToLibs);
                    byte[] data = jarResources.getResource(dllName + ".dll");
                    IOHandler.writeBinaryFile(destination, data);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        }
        else {          // class was loaded from files
            // need to look into the classpath to resolve path to jar files

            String classPath = ManagementFactory.getRuntimeMXBean().getClassPath();
            // The classpath is split on ';' only. With "a.jar;C:\libs\foo.jar;b.jar" and dllName
            // "foo", the scans below find the separators on both sides and pick out
            // "C:\libs\foo.jar".
            int index = classPath.indexOf(dllName + ".jar");
            int start = 0;
            int end = 0;

            if (index == -1) {
                System.err.println(dllName + ".jar not in classpath");
                // If the jar is not on the classpath, the whole JVM exits with status 1, not just
                // this call.
                System.exit(1);
            }
            for (int i = index; i < classPath.length(); i++) {
                if (classPath.charAt(i) == ';') {
                    end = i;
                    break;
                }
            }

            for (int i = index; i >= 0; i--) {
                if (classPath.charAt(i) == ';') {
                    start = i + 1;
                    break;
                }
            }

            String jarFile;
            // If end is still 0, no ';' follows the match, so the entry runs to the end of the
            // classpath.
            if (end == 0)
                jarFile = classPath.substring(start);
            else
                jarFile = classPath.substring(start, end);

            JarResources jarResources = new JarResources(jarFile);
            byte[] data = jarResources.getResource(dllName + ".dll");
            IOHandler.writeBinaryFile(destination, data);
        }
    }
}
