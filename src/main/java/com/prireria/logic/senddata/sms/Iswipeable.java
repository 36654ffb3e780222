/*
 * Callback contract for objects that react to a swipe.
 */
package com.prireria.logic.senddata.sms;

public interface Iswipeable {
	public void onSwipe();
}
