/*
 * Adds nothing to GetStartedActivityBase; all behavior is inherited.
 */
package com.prireria.ui;

public class GetStartedActivity extends GetStartedActivityBase {
}
