/*
 * Finds the classes that sit directly in one package on every classpath root the class loader
 * reports, whether a directory or a jar, and turns the concrete ones implementing Migration into
 * instances. loadMigrationsImpl collects candidate paths for each resource URL, then runs them
 * through one stream: keep names ending in ".class", load each as packageName plus file name, keep
 * concrete Migration types, validate them, then instantiate them. The fields are set once in the
 * constructor and only read afterwards. Any IOException or validation failure ends the whole load
 * with a MigrationException.
 */
package de.syrotor.jmigrate.utility;

import de.syrotor.jmigrate.Migration;
import de.syrotor.jmigrate.MigrationException;
import de.syrotor.jmigrate.MigrationLoader;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Concrete migration loader which loads all classes from a given package which
 * implement {@link Migration}.
 *
 * @param <C> connection
 */
public class PackageMigrationLoader<C> implements MigrationLoader<C> {

    private static final Logger logger = LoggerFactory.getLogger(PackageMigrationLoader.class);

    private ClassLoader classLoader;
    private String packagePath;
    private String packageName;

    /**
     * Create package migration loader for a package.
     *
     * @param pkg package
     */
    public PackageMigrationLoader(String pkg) {
        this(pkg, Thread.currentThread().getContextClassLoader());
    }

    /**
     * Create package migration loader for a package, using the given class
     * loader.
     *
     * @param pkg         package
     * @param classLoader class loader
     */
    public PackageMigrationLoader(String pkg, ClassLoader classLoader) {
        this.classLoader = classLoader;
        // Dots and backslashes both become slashes, and one trailing slash is ensured below, e.g.
        // "db.migrations" gives "db/migrations/" and then packageName "db.migrations"; an input
        // already ending in "." or "/" gets no second slash.
        packagePath = pkg.replaceAll("[.\\\\]", "/");
        packagePath = packagePath + (packagePath.endsWith("/") ? "" : "/");
        packageName = packagePath.substring(0, packagePath.length() - 1).replace("/", ".");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Migration<C>> loadMigrations() {
        try {
            return loadMigrationsImpl();
        } catch (IOException e) {
            throw new MigrationException("Cannot load from class loader", e);
        }
    }

    private List<Migration<C>> loadMigrationsImpl() throws IOException {
        // One URL comes back for each classpath root holding this directory, so a package split
        // across several directories and jars is merged into one list.
        Enumeration<URL> resources = classLoader.getResources(packagePath);

        List<Path> paths = new ArrayList<>();

        while (resources.hasMoreElements()) {
            URL resource = resources.nextElement();
            List<Path> pathsChunk;

            switch (resource.getProtocol()) {
                case "file":
                    pathsChunk = getPathsFromFileUrl(resource);
                    break;
                case "jar":
                    pathsChunk = getPathsFromJarUrl(resource);
                    break;
                // URLs with any protocol other than file or jar add no classes.
                default:
                    pathsChunk = Collections.emptyList();
                    break;
            }

            logger.debug("Found " + pathsChunk.size() + " classes in " + resource);
            paths.addAll(pathsChunk);
        }

        // The stream is lazy, so each path is loaded, checked and instantiated in turn, and the
        // first invalid migration class throws before later ones are created; classes that are not
        // migrations pass through unchecked.
        return paths.stream()
                .filter(this::isPathToClass)
                .map(this::loadClassFromPath)
                .filter(this::isMigrationClass)
                .peek(this::validateMigrationClass)
                .map(this::createMigration)
                .collect(Collectors.toList());
    }

    private List<Path> getPathsFromFileUrl(URL resource) throws IOException {
        // Files.list is not recursive, so sub package directories appear only as entries and are
        // dropped later because their names do not end in ".class".
        Path path = Paths.get(URI.create(resource.toString()));
        try (Stream<Path> files = Files.list(path)) {
            return files.collect(Collectors.toList());
        }
    }

    private List<Path> getPathsFromJarUrl(URL resource) throws IOException {
        URLConnection connection = resource.openConnection();
        if (!(connection instanceof JarURLConnection)) {
            logger.warn("Expected JarURLConnection but got " + connection.getClass());
            return Collections.emptyList();
        }

        List<Path> paths = new ArrayList<>();
        JarURLConnection jarConnection = (JarURLConnection) connection;
        // A jar file of its own, as the shared cached one must stay open for other readers.
        jarConnection.setUseCaches(false);

        // Closing the jar here is possible only because caching was turned off above.
        try (JarFile jarFile = jarConnection.getJarFile()) {
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String entryName = entry.getName();
                // only direct children of the package, not entries of sub packages
                if (entryName.startsWith(packagePath) && entryName.length() > packagePath.length()
                        && entryName.indexOf('/', packagePath.length()) < 0) {
                    // Only the file name of this path is used later, in loadClassFromPath.
                    paths.add(Paths.get(entry.getName()));
                }
            }
        }

        return paths;
    }

    private boolean isPathToClass(Path path) {
        return path.toString().endsWith(".class");
    }

    private Class<?> loadClassFromPath(Path pathToClass) {
        String shortClassName = pathToClass.getFileName()
                .toString()
                .replaceAll("\\.class$", "");

        // For example "V1_Init.class" in package "db.migrations" becomes "db.migrations.V1_Init";
        // a nested class file such as "Outer$Inner.class" yields the binary name loadClass
        // expects.
        String className = packageName + '.' + shortClassName;
        try {
            return classLoader.loadClass(className);
        } catch (ClassNotFoundException e) {
            throw new MigrationException("Could not load class: " + className, e);
        }
    }

    private boolean isMigrationClass(Class<?> aClass) {
        // Only concrete classes count, so abstract base migrations kept in the same package are
        // skipped instead of failing validation or instantiation.
        return Migration.class.isAssignableFrom(aClass)
                && !Modifier.isAbstract(aClass.getModifiers())
                && !Modifier.isInterface(aClass.getModifiers());
    }

    private void validateMigrationClass(Class<?> aClass) {
        if (!Modifier.isPublic(aClass.getModifiers())) {
            throw new MigrationException("Migration class must be public: " + aClass);
        }

        // A non-static inner class needs an enclosing instance, so it has no constructor without
        // parameters and could not be created.
        if (aClass.getEnclosingClass() != null && !Modifier.isStatic(aClass.getModifiers())) {
            throw new MigrationException("Nested migration class must be static: " + aClass);
        }

        try {
            aClass.getConstructor();
        } catch (NoSuchMethodException e) {
            throw new MigrationException("Migration class must have public constructor without parameters: " + aClass, e);
        }
    }

    @SuppressWarnings("unchecked")
    private Migration<C> createMigration(Class<?> aClass) {
        try {
            // The catch wraps every exception, including any the migration's own constructor
            // throws.
            return (Migration<C>) aClass.newInstance();
        } catch (Exception e) {
            throw new MigrationException("Cannot create instance of " + aClass, e);
        }
    }

}
