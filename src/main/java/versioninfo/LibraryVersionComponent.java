/*
 * Builds a version string from a set of LibraryRecord objects, writing each as b()/c() and
 * separating records with single spaces. The constructor formats the injected set once, and
 * getVersion() appends the registry's b() set, formatted the same way, on every call.
 * VersionComponentFactory creates instances from its container's set.
 */
package versioninfo;

import i3.d_2;
import i3.n_2;

import java.util.Iterator;
import java.util.Set;

public class LibraryVersionComponent implements VersionInfo {

    private final String version;
    private final ComponentRegistry registry;

    LibraryVersionComponent(Set<LibraryRecord> versions, ComponentRegistry registry) {
        this.version = describe(versions);
        this.registry = registry;
    }

    public static d_2<VersionInfo> component() {
        return d_2.a(VersionInfo.class)
                .b(n_2.g(LibraryRecord.class))
                .e(VersionComponentFactory.getInstance())
                .c();
    }

    /**
     * Example: records giving (x,1) and (y,2) produce "x/1 y/2", in the set's iteration order; an
     * empty set produces "".
     */
    private static String describe(Set<LibraryRecord> versions) {
        StringBuilder ret = new StringBuilder();
        Iterator<LibraryRecord> it = versions.iterator();
        while (it.hasNext()) {
            LibraryRecord lib = it.next();
            ret.append(lib.b());
            ret.append('/');
            ret.append(lib.c());
            if (it.hasNext()) {
                ret.append(' ');
            }
        }
        return ret.toString();
    }

    @Override
    public String getVersion() {
        if (registry.b().isEmpty()) {
            return version;
        }
        return version + " " + describe(registry.b());
    }

}
