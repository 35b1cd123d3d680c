/* Stand-in for AdMob's banner size, an ad service. */
package com.google.android.gms.ads;

public class AdSize {
	/**
	 * This BANNER carries no size, unlike AdMob's 320×50 dp banner.
	 */
	public static final AdSize BANNER = new AdSize();
}
