/*
 * Wraps an existing Robolectric InstrumentationConfiguration and forwards every decision to it.
 * The one exception is shouldAcquire, which also claims javax.microedition classes, apart from
 * javax.microedition.khronos, for the sandbox loader. The super constructor gets empty lists and
 * the pattern "(?!)", which never matches, so the superclass holds no settings of its own. Its
 * methods are used only for calls made while base is still null during construction.
 */
package org.robolectric.internal.bytecode;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.tree.MethodInsnNode;

/**
 * Robolectric's configuration with one change: the app's own javax.microedition classes are loaded
 * by the sandbox, like the rest of the app (Robolectric leaves every "javax." class to the parent
 * loader, which would give them a second copy of the app classes they extend).
 */
public class MidpInstrumentationConfiguration extends InstrumentationConfiguration {
	/**
	 * base is null only while the super constructor runs; every method checks for that.
	 */
	private final InstrumentationConfiguration base;

	// The super constructor calls some of the methods below before base is set.
	public MidpInstrumentationConfiguration(InstrumentationConfiguration base) {
		super(Collections.emptyMap(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(),
				Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), "(?!)");
		this.base = base;
	}

	@Override
	public boolean shouldAcquire(String name) {
		// && binds tighter than ||. A non-khronos javax.microedition class is always acquired, and
		// any other name is acquired when base (or the superclass, while base is null) says so.
		return name.startsWith("javax.microedition.") && !name.startsWith("javax.microedition.khronos.")
				|| (base == null ? super.shouldAcquire(name) : base.shouldAcquire(name));
	}

	@Override
	public boolean shouldInstrument(ClassDetails c) {
		return base == null ? super.shouldInstrument(c) : base.shouldInstrument(c);
	}

	@Override
	public boolean shouldAcquireResource(String name) {
		return base == null ? super.shouldAcquireResource(name) : base.shouldAcquireResource(name);
	}

	@Override
	public Set<MethodRef> methodsToIntercept() {
		return base == null ? super.methodsToIntercept() : base.methodsToIntercept();
	}

	@Override
	public Map<String, String> classNameTranslations() {
		return base == null ? super.classNameTranslations() : base.classNameTranslations();
	}

	@Override
	public String remapParamType(String type) {
		return base == null ? super.remapParamType(type) : base.remapParamType(type);
	}

	@Override
	public String remapParams(String desc) {
		return base == null ? super.remapParams(desc) : base.remapParams(desc);
	}

	@Override
	public String mappedTypeName(String name) {
		return base == null ? super.mappedTypeName(name) : base.mappedTypeName(name);
	}

	@Override
	boolean shouldIntercept(MethodInsnNode node) {
		return base == null ? super.shouldIntercept(node) : base.shouldIntercept(node);
	}

	@Override
	public boolean equals(Object o) {
		// Two wrappers are equal when their wrapped configurations are equal.
		return o instanceof MidpInstrumentationConfiguration && base.equals(((MidpInstrumentationConfiguration) o).base);
	}

	@Override
	public int hashCode() {
		// The +1 keeps the wrapper's hash apart from that of the configuration it wraps.
		return base == null ? 0 : base.hashCode() + 1;
	}
}
