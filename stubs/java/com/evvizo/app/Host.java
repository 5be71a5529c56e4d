/*
 * Host setup, a stand-in for what the phone provides before the app's Application starts. It is a
 * Robolectric shadow of App (App is final, so it cannot be subclassed), registered for every run,
 * tests and the start command, by "shadows=com.evvizo.app.Host" in robolectric.properties. Each
 * time Robolectric creates App, this runs first and then App's own onCreate, unchanged:
 *  - adds the key store stand-in (KeyStoreStandIn, provider "AndroidKeyStore");
 *  - points nativeLibraryDir at stubs/native, where the native helper stand-ins live;
 *  - starts the site stand-in (Site.start());
 *  - drops App's static Store and MainActivity's cached video and announcement lists, as a new
 *    process would: Robolectric makes a new App per test but keeps statics, and a Store left from
 *    an earlier test would read that test's preferences.
 */
package com.evvizo.app;

import static org.robolectric.util.reflector.Reflector.reflector;

import java.io.File;
import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(App.class)
public class Host extends ShadowApplication {

    @RealObject private App app;

    @Implementation
    public void onCreate() {
        KeyStoreStandIn.install();
        app.getApplicationInfo().nativeLibraryDir =
                new File(root(), "stubs/native").getAbsolutePath();
        Site.start();
        resetStore();
        // The activity's process-wide caches, empty as in a new process.
        MainActivity.videoList = null;
        MainActivity.announcements = null;
        reflector(AppBody.class, app).onCreate();
    }

    /** The project root: the nearest folder at or above the working directory with pom.xml
     * and stubs/ (under Maven the working directory is the root). */
    static File root() {
        File start = new File(System.getProperty("user.dir")).getAbsoluteFile();
        for (File d = start; d != null; d = d.getParentFile()) {
            if (new File(d, "pom.xml").isFile() && new File(d, "stubs").isDirectory()) return d;
        }
        return start;
    }

    private static void resetStore() {
        try {
            Field f = App.class.getDeclaredField("store");
            f.setAccessible(true);
            synchronized (App.class) {
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot reset App.store", e);
        }
    }

    /** App's own onCreate, called past this shadow. */
    @ForType(App.class)
    interface AppBody {
        @Direct
        void onCreate();
    }
}
