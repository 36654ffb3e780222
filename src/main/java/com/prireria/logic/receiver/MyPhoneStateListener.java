/*
 * Declares an empty PhoneStateListener subclass that adds no behavior of its own.
 */
package com.prireria.logic.receiver;

import android.telephony.PhoneStateListener;

public class MyPhoneStateListener extends PhoneStateListener {
}
