/*
 * Launches the splash screen the way the home screen's launcher would, checks that on a new
 * install its next screen is registration, then starts that screen from the very intent the splash
 * screen produced.
 */
package com.pelvetra.amocrm;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.pelvetra.amocrm.ui.activities.RegisterActivity;
import com.pelvetra.amocrm.ui.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void newInstallOpensRegistration() throws Exception {
        Start.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class));
        Intent next = Start.awaitNextActivity(10000);
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        // Starting the registration screen as well makes the test fail if that intent cannot be
        // opened.
        Start.launch(next);
    }
}
