/*
 * Stand-in for the material-intro library (com.heinrichreimersoftware:material-intro), which is not
 * served here: only the members the app calls.
 */
package com.heinrichreimersoftware.materialintro.app;

import android.animation.ArgbEvaluator;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.Scroller;

import com.heinrichreimersoftware.materialintro.R;
import com.heinrichreimersoftware.materialintro.slide.Slide;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * A pager of slides over their background colours, with a call-to-action button that ends the
 * intro with RESULT_OK. Back cancels it.
 */
public class IntroActivity extends AppCompatActivity {
    /** Tint mode that colours the call-to-action text; any other mode colours its background. */
    private static final int BUTTON_CTA_TINT_MODE_TEXT = 1;

    private final List<Slide> slides = new ArrayList<>();
    private final ArgbEvaluator evaluator = new ArgbEvaluator();
    private final Handler autoplayHandler = new Handler();
    private Runnable autoplayCallback;
    private View frame;
    private ViewPager pager;
    private FragmentPagerAdapter adapter;
    private Button buttonCta;
    private int buttonCtaTintMode;
    private long pageScrollDuration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mi_activity_intro);
        frame = findViewById(R.id.mi_frame);
        pager = (ViewPager) findViewById(R.id.mi_pager);
        buttonCta = (Button) findViewById(R.id.mi_button_cta);

        adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return slides.get(position).getFragment();
            }

            @Override
            public int getCount() {
                return slides.size();
            }
        };
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                updateColors(position, positionOffset);
            }
        });
        // The pager's own scroller takes the page scroll duration, when one is set.
        try {
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(pager, new Scroller(this, new DecelerateInterpolator()) {
                @Override
                public void startScroll(int startX, int startY, int dx, int dy, int duration) {
                    super.startScroll(startX, startY, dx, dy,
                            pageScrollDuration > 0 ? (int) pageScrollDuration : duration);
                }
            });
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // The pager keeps its own scroll time.
        }

        buttonCta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    public boolean addSlide(Slide slide) {
        boolean added = slides.add(slide);
        adapter.notifyDataSetChanged();
        updateColors(pager.getCurrentItem(), 0f);
        return added;
    }

    public List<Slide> getSlides() {
        return slides;
    }

    public int getCount() {
        return slides.size();
    }

    public int getCurrentSlidePosition() {
        return pager.getCurrentItem();
    }

    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pager.addOnPageChangeListener(listener);
    }

    /** This stand-in has no back and next buttons, so there is nothing to show or hide. */
    public void setButtonBackVisible(boolean visible) {
    }

    /**
     * Ignored here; the library shows or hides its next button.
     */
    public void setButtonNextVisible(boolean visible) {
    }

    public void setButtonCtaVisible(boolean visible) {
        buttonCta.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setButtonCtaLabel(@StringRes int label) {
        buttonCta.setText(label);
    }

    public void setButtonCtaTintMode(int tintMode) {
        buttonCtaTintMode = tintMode;
        updateColors(pager.getCurrentItem(), 0f);
    }

    public void setPageScrollDuration(long duration) {
        pageScrollDuration = duration;
    }

    /**
     * Moves one slide on every delay; from the last slide it starts again at the first, repeatCount
     * times, and then stops.
     */
    public void autoplay(final long delay, final int repeatCount) {
        cancelAutoplay();
        autoplayCallback = new Runnable() {
            private int repeatsLeft = repeatCount;

            @Override
            public void run() {
                int position = pager.getCurrentItem();
                if (position < slides.size() - 1) {
                    pager.setCurrentItem(position + 1, true);
                } else if (repeatsLeft > 0) {
                    repeatsLeft--;
                    pager.setCurrentItem(0, true);
                } else {
                    autoplayCallback = null;
                    return;
                }
                autoplayHandler.postDelayed(this, delay);
            }
        };
        autoplayHandler.postDelayed(autoplayCallback, delay);
    }

    public void cancelAutoplay() {
        if (autoplayCallback != null) {
            autoplayHandler.removeCallbacks(autoplayCallback);
            autoplayCallback = null;
        }
    }

    /**
     * Blends the colours of the slide at position and the next one by the scroll offset.
     */
    private void updateColors(int position, float offset) {
        if (slides.isEmpty()) {
            return;
        }
        Slide slide = slides.get(position);
        Slide next = slides.get(Math.min(position + 1, slides.size() - 1));
        frame.setBackgroundColor(blend(slide.getBackground(), next.getBackground(), offset));
        int backgroundDark = blend(slide.getBackgroundDark(), next.getBackgroundDark(), offset);
        if (buttonCtaTintMode == BUTTON_CTA_TINT_MODE_TEXT) {
            buttonCta.setTextColor(backgroundDark);
        } else {
            ViewCompat.setBackgroundTintList(buttonCta, ColorStateList.valueOf(backgroundDark));
            buttonCta.setTextColor(Color.WHITE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(backgroundDark);
        }
    }

    private int blend(int colorRes, int nextColorRes, float offset) {
        return (Integer) evaluator.evaluate(offset, ContextCompat.getColor(this, colorRes),
                ContextCompat.getColor(this, nextColorRes));
    }
}
