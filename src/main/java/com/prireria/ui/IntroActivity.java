/*
 * Supplies the intro walkthrough slides through the addFragments hook that the base onCreate
 * calls. There are four common slides sharing one background colour, with images that differ from
 * the base set on the first, second and fourth slides. A fifth slide is added only when the build
 * check in UtilsBase returns true.
 */
package com.prireria.ui;

import android.support.v4.content.ContextCompat;

import com.github.paolorotolo.appintro.AppIntroFragment;
import com.prireria.R;
import com.prireria.logic.UtilsBase;

public class IntroActivity extends IntroActivityBase{

    private boolean isGalmerio = false;
    @Override
    protected void addFragments() {
        // The flag is set each time the slides are built and is read only by the check below.
        isGalmerio = UtilsBase.isGalmerioBuild();

        addSlide(AppIntroFragment.newInstance(getString(R.string.title_first_intro_fragment), getString(R.string.description_first_intro_fragment),
                R.drawable.urgent, ContextCompat.getColor(getBaseContext(), R.color.intro_fragments_background)));

        addSlide(AppIntroFragment.newInstance(getString(R.string.title_second_intro_fragment), getString(R.string.description_second_intro_fragment),
                R.drawable.multi, ContextCompat.getColor(getBaseContext(), R.color.intro_fragments_background)));

        addSlide(AppIntroFragment.newInstance(getString(R.string.title_third_intro_fragment), getString(R.string.description_third_intro_fragment),
                R.drawable.ambulance, ContextCompat.getColor(getBaseContext(), R.color.intro_fragments_background)));

        addSlide(AppIntroFragment.newInstance(getString(R.string.title_fourth_intro_fragment), getString(R.string.description_fourth_intro_fragment),
                R.drawable.fall_detect, ContextCompat.getColor(getBaseContext(), R.color.intro_fragments_background)));


        // The optional slide is always added last, after the four common ones.
        if (isGalmerio)
            addSlide(AppIntroFragment.newInstance(getString(R.string.exclusively_for_dura_force_pro_fragment_title), getString(R.string.exclusively_for_dura_force_pro_fragment_message),
                    R.drawable.call_for_help, ContextCompat.getColor(getBaseContext(), R.color.intro_fragments_background)));
        }
}
