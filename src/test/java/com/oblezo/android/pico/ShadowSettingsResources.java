/*
 * Replaces Resources.getText and getStringArray under Robolectric: an id given a value through set
 * returns that value, and any other id goes to the real Resources method. The static map is shared
 * by every Resources instance and is emptied by reset between tests.
 */
package com.oblezo.android.pico;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;

/**
 * Test helper: the app's settings are string resources (branding, server addresses); a test sets the value the
 * app reads with set(id, value) under @Config(shadows = ShadowSettingsResources.class). Unset ids read the resource.
 */
@Implements(Resources.class)
public class ShadowSettingsResources extends ShadowResources {

    /**
     * Keyed by resource id. A later set for the same id replaces the earlier value, whether a
     * string or an array.
     */
    private static final Map<Integer, Object> values = new HashMap<Integer, Object>();

    @RealObject
    private Resources real;

    public static void set(int id, String value) {
        values.put(id, value);
    }

    public static void set(int id, String[] value) {
        values.put(id, value);
    }

    @Resetter
    public static void reset() {
        values.clear();
        ShadowResources.reset();
    }

    @Implementation
    protected CharSequence getText(int id) {
        Object value = values.get(id);
        // Only a String override counts here, so an id set to an array still reads the real text.
        return value instanceof String ? (String) value : reflector(ResourcesReflector.class, real).getText(id);
    }

    @Implementation
    protected String[] getStringArray(int id) {
        Object value = values.get(id);
        // Likewise, only a String[] override counts; an id set to a single string reads the real
        // array.
        return value instanceof String[] ? (String[]) value : reflector(ResourcesReflector.class, real).getStringArray(id);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        CharSequence getText(int id);

        @Direct
        String[] getStringArray(int id);
    }
}
