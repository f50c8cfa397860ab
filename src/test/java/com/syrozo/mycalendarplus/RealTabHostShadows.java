/*
 * Holds two empty shadow classes. Named in @Config(shadows = ...), they replace Robolectric's
 * TabHost and TabSpec shadows, so the framework's TabHost code runs.
 */
package com.syrozo.mycalendarplus;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric 4.18.1 still ships a legacy fake ShadowTabHost/ShadowTabSpec: addTab() adds the
 * indicator view straight into the TabHost (TabWidget stays empty), setCurrentTab() only calls the
 * listener, content factories are never used. Registering these empty shadows (no @Implementation
 * methods) via @Config(shadows = ...) replaces them, so the real framework TabHost code runs.
 */
public final class RealTabHostShadows {
	/**
	 * Only a holder; never instantiated.
	 */
	private RealTabHostShadows() {
	}

	/**
	 * Extends ShadowViewGroup, so TabHost keeps the shadowing that its ViewGroup superclass gets.
	 */
	@Implements(TabHost.class)
	public static class PassThroughTabHost extends ShadowViewGroup {
	}

	/**
	 * TabSpec is not a View, so this shadow needs no base class.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class PassThroughTabSpec {
	}
}
