/*
 * A Robolectric runner changed only in its class-loader configuration, which it builds per test
 * method by wrapping the one Robolectric's own runner returns in MidpInstrumentationConfiguration;
 * the tests here select it with @RunWith.
 */
package fendelor.apps.navBrowser;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.MidpInstrumentationConfiguration;

/** Robolectric with the app's javax.microedition classes in the sandbox. */
public class MidpTestRunner extends RobolectricTestRunner {
	public MidpTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new MidpInstrumentationConfiguration(super.createClassLoaderConfig(method));
	}
}
