/*
 * Single shared factory that builds a LibraryVersionComponent from the LibraryRecord set returned
 * by its container's b(), paired with ComponentRegistry.a().
 */
package versioninfo;

import i3.e_2;
import i3.g_2;

import java.util.Set;

final class VersionComponentFactory implements g_2 {
    private static final VersionComponentFactory INSTANCE = new VersionComponentFactory();
    private VersionComponentFactory() {
    }

    public static g_2 getInstance() {
        return INSTANCE;
    }

    @Override
    public Object a(e_2 container) {
        Set<LibraryRecord> libs = container.b(LibraryRecord.class);
        return new LibraryVersionComponent(libs, ComponentRegistry.a());
    }
}
