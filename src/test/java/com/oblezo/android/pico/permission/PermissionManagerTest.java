/*
 * The microphone check first returns false and asks the current activity for RECORD_AUDIO. Once
 * the permission is granted it returns true.
 */
package com.oblezo.android.pico.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.oblezo.android.pico.PhApp;
import com.oblezo.mvutil.permission.PermissionManagerType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A feature whose permission is missing asks the user on the screen on top and stops; a granted one goes on. */
@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {

    @Test
    public void missingPermissionIsRequestedThenGranted() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // The request is expected on this screen, so it is registered as the current activity
        // first.
        PhApp.setCurrentActivity(screen);

        assertFalse(PermissionManager.getInstance().checkPermission(PermissionManagerType.MICROPHONE));
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);

        // Grants the permission straight through the shadow application, standing in for the user
        // accepting the request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(PermissionManager.getInstance().checkPermission(PermissionManagerType.MICROPHONE));
    }
}
