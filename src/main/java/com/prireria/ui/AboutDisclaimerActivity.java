/*
 * Sets up the toolbar once the base class has wired up the about-screen views.
 */
package com.prireria.ui;

public class AboutDisclaimerActivity extends AboutDisclaimerActivityBase {
    @Override
    protected void onCreateAfterContentView() {
        super.onCreateAfterContentView();
        setupToolbar();
    }
}
