/*
 * Keeps one process-wide Store, and on start applies its theme and language before calling
 * HostnameLookup.install and Push.sync.
 */
package com.evvizo.app;

import android.app.Application;
import android.content.Context;

public final class App extends Application {
    private static Store store;

    @Override
    public void onCreate() {
        super.onCreate();
        Ui.theme(store(this).lightTheme());
        LFiles.load(this, store(this).language());
        HostnameLookup.install();
        Log.w("evviZo 5.13.0 برای اندروید");
        Push.sync(this);
    }

    public static synchronized Store store(Context context) {
        // Created lazily under the class lock from the application context, so every caller shares
        // one instance.
        if (store == null) store = new Store(context.getApplicationContext());
        return store;
    }
}
