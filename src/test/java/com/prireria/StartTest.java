/*
 * Opens MenuActivity with only the base setup and no sign-in, and checks that the first activity
 * the menu starts is IntroActivity.
 */
package com.prireria;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.prireria.ui.IntroActivity;
import com.prireria.ui.MenuActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {
    @Test
    public void notActivatedGoesToIntro() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
    }
}
