package com.pelvetra.amocrm;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.utils.CookieManager;
import com.pelvetra.amocrm.utils.SharedPreferencesHelper;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

/**
 * The application under Robolectric (found by its name): each test starts with the app's
 * singletons cleared, as a new process would, and the service binding that the host does on a
 * device is wired to the app's own AmoService.
 */
public class TestamocrmApp extends amocrmApp {
    public static AmoService service;

    @Override
    public void onCreate() {
        // Robolectric keeps static fields from test to test, so these are dropped before
        // super.onCreate() can reach one built with an earlier test's context and preferences.
        clear(SharedPreferencesHelper.class, "instance");
        clear(AmoAccount.class, "instance");
        clear(CookieManager.class, "instance");
        super.onCreate();
        service = Robolectric.setupService(AmoService.class);
        Intent bind = new Intent("com.pelvetra.amocrm.sync.IRemoteService").setPackage(getPackageName());
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(this, AmoService.class), service.onBind(bind));
    }

    /** Runs the service's work for an intent that the app started, as the system would. */
    public static void handle(Intent intent) {
        service.onHandleIntent(intent);
    }

    private static void clear(Class<?> cls, String name) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A renamed field fails at app creation instead of leaving an earlier test's state
            // behind.
            throw new IllegalStateException(e);
        }
    }
}
