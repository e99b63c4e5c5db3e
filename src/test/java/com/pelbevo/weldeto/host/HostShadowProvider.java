package com.pelbevo.weldeto.host;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Robolectric calls the @Resetter of a shadow between tests only through a ShadowProvider (one is
 * generated for its own shadows). The host shadows are registered in robolectric.properties, so
 * this provider, found through META-INF/services, only resets them: every test starts with Play
 * services present.
 */
public class HostShadowProvider implements ShadowProvider {

    @Override
    public void reset(ClassTracker classTracker) {

        ShadowGoogleApiAvailability.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {

        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {

        return Collections.emptyList();
    }
}
