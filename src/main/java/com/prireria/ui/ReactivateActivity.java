/*
 * Makes ReactivateActivityBase available in this package without changes.
 */
package com.prireria.ui;

import com.prireria.ReactivateActivityBase;

public class ReactivateActivity extends ReactivateActivityBase {
}
