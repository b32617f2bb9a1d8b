package com.oblezo.ws.manager;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with Hessian loaded once, outside the sandbox: Hessian checks the serializers it
 * lists against the class loaders above its own, which a second copy in the sandbox fails.
 */
public class HessianTestRunner extends RobolectricTestRunner {

    public HessianTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("com.caucho")
                // Sandboxes are shared by equal configurations, and equality looks at classes only.
                .doNotAcquireClass("com.caucho.hessian.io.SerializerFactory")
                .build();
    }
}
