/*
 * Builds the tutorial slides from numbered resources and keeps only the visible slide animated.
 * onCreate probes pages 1, 2, 3 and onward until a resource is missing, adding one slide per page.
 * A boolean resource decides whether each slide uses the plain image fragment or the animated one.
 * A page-change listener tracks scroll state and position, updates the call-to-action label, and
 * starts or stops TutorialFragment animations. Autoplay starts in onResume and is cancelled in
 * onPause, so it runs only while the activity is in front.
 */
package fi.dormeza.vowifi.application.setupwizard;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import ir.mci.vowifi.R;

import java.util.List;

/**
 * Tutorial activity class
 *
 * Provides the user with a tutorial that is viewed through a system of
 * sliding views
 */
public class TutorialActivity extends com.heinrichreimersoftware.materialintro.app.IntroActivity {

    /**
     * Read once from resources in onCreate; it chooses the fragment type for every slide and also
     * gates the listener's casts to TutorialFragment.
     */
    private boolean useSimplified = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources resources = getResources();
        useSimplified = resources.getBoolean(R.bool.tutorial_use_simplified);

        int counter = 1;

        final String package_name = getPackageName();
        // Pages are counted from 1 and the loop stops at the first gap, so with text for pages 1,
        // 2 and 4 only two slides are added. In simplified mode a page also needs its
        // ic_simple_welcome_page_N drawable; without it, the tutorial ends there too.
        while (true) {

            int identifier = getResources().getIdentifier(
                    "tutorial_text_page_" + counter, "string", package_name);
            boolean image_identifier_available = !useSimplified || (useSimplified && getResources().getIdentifier(
                    "ic_simple_welcome_page_" + counter, "drawable", package_name) != 0);

            if (identifier != 0 && image_identifier_available) {
                // page exists, add

                if (useSimplified) {
                    com.heinrichreimersoftware.materialintro.slide.FragmentSlide.Builder slideBuilder =
                            new com.heinrichreimersoftware.materialintro.slide.FragmentSlide.Builder();
                    slideBuilder.background(R.color.tutorial_background);
                    slideBuilder.backgroundDark(R.color.tutorial_background_dark);
                    slideBuilder.fragment(SimpleTutorialFragment.newInstance(identifier, counter)); // Tutorial fragments
                    addSlide(slideBuilder.build());
                } else {
                    com.heinrichreimersoftware.materialintro.slide.FragmentSlide.Builder slideBuilder =
                            new com.heinrichreimersoftware.materialintro.slide.FragmentSlide.Builder();
                    slideBuilder.background(R.color.tutorial_background);
                    slideBuilder.backgroundDark(R.color.tutorial_background_dark);
                    slideBuilder.fragment(TutorialFragment.newInstance(identifier, counter)); // Tutorial fragments
                    addSlide(slideBuilder.build());
                }
            } else {
                break;
            }

            counter++;
        }

        // Only the call-to-action button is shown; its label switches between skip and get started
        // in the listener below.
        setButtonBackVisible(false);
        setButtonNextVisible(false);
        setButtonCtaVisible(true);

        setButtonCtaTintMode(resources.getInteger(R.integer.tutorial_page_button_tint_mode));
        setPageScrollDuration(resources.getInteger(R.integer.tutorial_page_scroll_time_ms));

        addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // State 0 is the pager's idle state; a starting position of -1 makes the first
            // onPageScrolled call always count as a change.
            private int currentState = 0;
            private int currentPosition = -1;

            private void updateAnimations() {
                if (!useSimplified) {
                    List fragments = getSlides();
                    // Animations run only when the pager is idle and the tracked position equals
                    // the current slide. During a drag every slide is stopped; on settling, only
                    // the shown slide starts while the rest stay stopped and hidden.
                    if (currentPosition == getCurrentSlidePosition() && currentState == 0) {

                        for (int counter = 0; counter < fragments.size(); counter++) {
                            TutorialFragment fragment = (TutorialFragment)
                                    ((com.heinrichreimersoftware.materialintro.slide.Slide) fragments.get(counter)).getFragment();

                            if (counter == currentPosition) {
                                fragment.startAnimations();
                            } else {
                                fragment.stopAnimations();
                            }
                        }
                    } else {
                        for (final com.heinrichreimersoftware.materialintro.slide.Slide page_fragment
                                : (List<com.heinrichreimersoftware.materialintro.slide.Slide>) fragments) {
                            ((TutorialFragment) page_fragment.getFragment()).stopAnimations();
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
                if (state != currentState) {
                    currentState = state;
                    updateAnimations();
                }
            }

            @Override
            public void onPageScrolled(final int position, final float positionOffset,
                                       final int positionOffSetPixels) {
                if (currentPosition != position) {
                    currentPosition = position;
                    // On the last slide the button reads get started, and on any other it reads
                    // skip; with three slides, position 2 is the last.
                    if (currentPosition == getCount() - 1) {
                        setButtonCtaLabel(R.string.label_tutorial_get_started);
                    } else {
                        setButtonCtaLabel(R.string.label_skip);
                    }
                    updateAnimations();
                }
            }

            @Override
            public void onPageSelected(final int position) {
            }
        });


    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops autoplay while paused; onResume restarts it with the timings from resources.
        cancelAutoplay();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Resources res = getResources();

        final int vis_ms = res.getInteger(R.integer.tutorial_page_visibility_ms);
        final int scroll_repeat_count = res.getInteger(R.integer.tutorial_page_scroll_repeat_count);
        autoplay(vis_ms, scroll_repeat_count);
    }
}
