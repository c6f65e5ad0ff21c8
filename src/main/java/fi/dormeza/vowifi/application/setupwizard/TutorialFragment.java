/*
 * Slide fragment showing a description and up to four images, each optionally paired with an
 * animation, which the tutorial activity turns on and off. onCreateView reads the page index and
 * text id from the arguments set by newInstance. loadImage then resolves each slot's drawable and
 * animation by name and records the ones it finds in animatedViews. startAnimations and
 * stopAnimations act only on those recorded views, and the view is returned with all of them
 * hidden until the activity starts the visible slide.
 */
package fi.dormeza.vowifi.application.setupwizard;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import ir.mci.vowifi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Normal-mode tutorial fragment.
 *
 * Provides a set of images with animations
 */
public final class TutorialFragment extends com.heinrichreimersoftware.materialintro.app.SlideFragment {
    /**
     * Pairs an image view with its animation; the animation is null when no matching anim resource
     * exists.
     */
    private final class AnimatedView {
        View view;
        Animation animation;
        public AnimatedView(View view, Animation animation) {
            this.view = view;
            this.animation = animation;
        }
    }

    private int pageIndex;
    private List<AnimatedView> animatedViews = new ArrayList<>();

    /**
     * Creates a new instance of the fragment.
     * @param text_id The string identifier for the text of this fragment
     * @param page_idx the current page index of this tutorial view
     * @return a TutorialFragment instance that is bound to the given
     * text and information
     */
    public static TutorialFragment newInstance(int text_id, int page_idx) {
        TutorialFragment tutorial_fragment = new TutorialFragment();

        Bundle args = new Bundle();
        args.putInt("TutorialFragment_TEXT_ID", text_id);
        args.putInt("TutorialFragment_PAGE_IDX", page_idx);

        tutorial_fragment.setArguments(args);

        return tutorial_fragment;
    }


    /**
     * Resource names depend on pageIndex, so it must be set before this is called; page 2, slot 3
     * looks for drawable ic_welcome_page_2_image_3 and anim tutorial_anim_page_2_item_3. A slot
     * with no drawable is hidden and not recorded, so the start and stop methods never show it. A
     * drawable without an animation is still recorded and shown unanimated.
     */
    private void loadImage(AppCompatImageView imageView,
                                   String package_name,
                                   int index) {
        final String imageName = "ic_welcome_page_" + pageIndex + "_image_" + index;
        final int imageId = getResources().getIdentifier(imageName, "drawable", package_name);

        if (imageId != 0) {
            imageView.setImageResource(imageId);

            final String animationName = "tutorial_anim_page_" + pageIndex + "_item_" + index;
            final int animationId = getResources().getIdentifier(animationName, "anim", package_name);
            Animation animation = null;

            if (animationId != 0) {
                animation = AnimationUtils.loadAnimation(getContext(), animationId);
            }

            animatedViews.add(new AnimatedView(imageView, animation));
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Makes every recorded image visible first, then starts the animations that exist.
     */
    public final void startAnimations() {
        for (AnimatedView animated_view : animatedViews) {
            animated_view.view.setVisibility(View.VISIBLE);
            if (animated_view.animation != null)
                animated_view.view.startAnimation(animated_view.animation);
        }
    }

    /**
     * Clears and cancels each animation and hides its image, so an off-screen slide shows nothing
     * until it is started again.
     */
    public final void stopAnimations() {
        for (AnimatedView animated_view : animatedViews) {
            animated_view.view.clearAnimation();
            if (animated_view.animation != null) {
                animated_view.animation.cancel();
            }
            animated_view.view.setVisibility(View.GONE);
        }
    }


    @Override
    public final View onCreateView(LayoutInflater inflater,
                                 ViewGroup container, Bundle savedInstanceState) {
        final Context context = getContext();
        final String package_name = context.getPackageName();

        pageIndex = getArguments().getInt("TutorialFragment_PAGE_IDX");
        int descriptionId = getArguments().getInt("TutorialFragment_TEXT_ID");

        View rootView = inflater.inflate(R.layout.tutorial_fragment, container, false);

        // text view
        AppCompatTextView textView = (AppCompatTextView) rootView.findViewById(R.id.tutorial_fragment_description);
        textView.setText(descriptionId);

        // animated images
        loadImage((AppCompatImageView) rootView.findViewById(R.id.tutorial_fragment_image_1), package_name, 1);
        loadImage((AppCompatImageView) rootView.findViewById(R.id.tutorial_fragment_image_2), package_name, 2);
        loadImage((AppCompatImageView) rootView.findViewById(R.id.tutorial_fragment_image_3), package_name, 3);
        loadImage((AppCompatImageView) rootView.findViewById(R.id.tutorial_fragment_image_4), package_name, 4);

        // Images start hidden; the activity's page listener starts them once this slide is shown
        // and the pager is idle.
        stopAnimations();

        return rootView;
    }

}
