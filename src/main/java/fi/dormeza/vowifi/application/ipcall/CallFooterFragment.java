/*
 * Drives the call screen's footer from CallEngine's static call state. onCreateView inflates the
 * layout, wires the end button and runs updateButtonsForState, and onEngineStateChanged reruns it
 * on each engine change. While a call rings, a delayed task shows the accept button and starts
 * hintAnimatorSet, an endless pulse, wobble and fade loop over the accept button and both swipe
 * hints. Swipe progress callbacks pause that loop and blend the accept button's tint, colour
 * filter, offset and rotation; onReset animates it back to savedTranslationY and restarts the
 * loop. showFooterContent and hideFooterContent slide the content wrapper, with HeaderHideListener
 * hiding it after the slide down, and both do nothing once stateSaved is set.
 */
package fi.dormeza.vowifi.application.ipcall;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.AppCompatImageButton;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;

import fi.dormeza.vowifi.application.engine.CallEngine;
import fi.dormeza.vowifi.application.utils.ViewUtils;
import ir.mci.vowifi.R;

/**
 * Footer of the call screen holding the accept and end buttons and the swipe hints. It moves
 * between three button layouts by which call CallEngine reports: an incoming call that rings, an
 * outgoing call not yet answered, or neither. The accept button is driven by swipe progress
 * callbacks and springs back on reset.
 */
public final class CallFooterFragment extends BaseCallFragment {

    /**
     * Swiped to accept or reject; this class animates its translationX, translationY, scale,
     * rotation, background tint and colour filter.
     */
    AppCompatImageButton acceptButton;

    /**
     * Hint whose translationY loops inside hintAnimatorSet; made invisible on every swipe progress
     * step.
     */
    View swipeUpHint;

    /**
     * Hint whose alpha loops between opaque and transparent inside hintAnimatorSet.
     */
    View swipeDownHint;

    /**
     * Hidden with GONE while a call rings, and shown and enabled in both other branches of
     * updateButtonsForState.
     */
    private AppCompatImageButton endButton;

    /**
     * Accept button's translationY captured on the first progress step of a swipe, while
     * tintApplied is false; onReset slides back to it, and it is 0 before any swipe.
     */
    private float savedTranslationY;

    /**
     * Resting vertical offset of the accept button, read from dimens; the base of both swipe
     * transitions and of the pulse loop.
     */
    float defaultTranslationY;

    /**
     * Base offset of the swipe-up hint's pulse loop, read from dimens.
     */
    float swipeUpTranslationY;

    /**
     * True once a progress step has changed the accept button; onAccept, onReject and onReset
     * clear it so the next swipe records savedTranslationY again.
     */
    private boolean tintApplied;

    /**
     * Stops the not-ringing branch from restarting the end button's slide on every engine change;
     * the other two branches clear it.
     */
    private boolean endSlideDone;

    /**
     * The endless hint loop; null means not built. cancelHintAnimation nulls it so the next show
     * builds fresh animators, while pauseHintAnimation keeps it so it can be resumed.
     */
    AnimatorSet hintAnimatorSet;

    /**
     * Set just before the first updateButtonsForState; while null, the ringing branch posts no
     * delayed task and showing or hiding the footer does nothing.
     */
    private View rootView;

    /** Set once the fragment's state is saved, until it starts again. */
    private boolean stateSaved;

    /**
     * Picks the button layout from CallEngine's call state. It is called from onCreateView and
     * again on every onEngineStateChanged, so each branch must be safe to repeat.
     */
    private void updateButtonsForState() {
        // Ringing call: the end button goes away at once, and the accept button and hints appear
        // only after the delay below.
        if (CallEngine.isCallRinging()) {
            endButton.setVisibility(View.GONE);
            if (rootView != null) {
                // Posted on the view's queue to run 1000 ms later. Every engine change while
                // ringing posts another task, but the tasks run one after another on the main
                // thread, so the null check below builds at most one set.
                rootView.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        // By the time it runs, the fragment may be detached or the call answered
                        // or ended, so both are checked again; getContext and getResources need an
                        // attached fragment.
                        if (isAdded() && CallEngine.isCallRinging()) {
                            setButtonEnabled(acceptButton, true);
                            applyAcceptTint();
                            int color = ContextCompat.getColor(getContext(), R.color.voip_accept_button_drawable);
                            // A ColorStateList with one empty state set applies this colour in
                            // every state.
                            acceptButton.setSupportBackgroundTintList(new ColorStateList(new int[][] {new int[0]}, new int[] {color}));
                            swipeUpHint.setVisibility(View.VISIBLE);
                            swipeDownHint.setVisibility(View.VISIBLE);
                            if (hintAnimatorSet == null) {
                                // Of the 34 keyframes, the first 14 are 0 and the last 20
                                // alternate between minus and plus the wobble size. The button
                                // holds still for 13 of the 33 equal keyframe steps and then
                                // shakes.
                                ObjectAnimator wobble =
                                        ObjectAnimator.ofFloat(
                                                acceptButton,
                                                "translationX",
                                                0, 0,
                                                0, 0, 0, 0, 0, 0,
                                                0, 0, 0, 0, 0, 0,
                                                -getResources().getDimension(R.dimen.ipcall_accept_button_wobble_size),
                                                getResources().getDimension(R.dimen.ipcall_accept_button_wobble_size),
                                                -getResources().getDimension(R.dimen.ipcall_accept_button_wobble_size),
                                                getResources().getDimension(R.dimen.ipcall_accept_button_wobble_size),
                                                -getResources().getDimension(R.dimen.ipcall_accept_button_wobble_size),
                                                getResources().getDimension(R.dimen.ipcall_accept_button_wobble_size),
                                                -getResources().getDimension(R.dimen.ipcall_accept_button_wobble_size),
                                                getResources().getDimension(R.dimen.ipcall_accept_button_wobble_size),
                                                -getResources().getDimension(R.dimen.ipcall_accept_button_wobble_size),
                                                getResources().getDimension(R.dimen.ipcall_accept_button_wobble_size),
                                                -getResources().getDimension(R.dimen.ipcall_accept_button_wobble_size),
                                                getResources().getDimension(R.dimen.ipcall_accept_button_wobble_size),
                                                -getResources().getDimension(R.dimen.ipcall_accept_button_wobble_size),
                                                getResources().getDimension(R.dimen.ipcall_accept_button_wobble_size),
                                                -getResources().getDimension(R.dimen.ipcall_accept_button_wobble_size),
                                                getResources().getDimension(R.dimen.ipcall_accept_button_wobble_size),
                                                -getResources().getDimension(R.dimen.ipcall_accept_button_wobble_size),
                                                getResources().getDimension(R.dimen.ipcall_accept_button_wobble_size),
                                                -getResources().getDimension(R.dimen.ipcall_accept_button_wobble_size),
                                                getResources().getDimension(R.dimen.ipcall_accept_button_wobble_size)

                                        );
                                // INFINITE with REVERSE keeps the loop going until it is cancelled
                                // or paused; each reverse pass plays the shake first and then the
                                // still stretch.
                                wobble.setRepeatCount(ValueAnimator.INFINITE);
                                wobble.setDuration(1500);
                                wobble.setRepeatMode(ValueAnimator.REVERSE);

                                // Moves the up hint between swipeUpTranslationY and that value
                                // plus the pulse distance.
                                ObjectAnimator swipeUpTranslation = createTranslationAnimator(swipeUpHint, swipeUpTranslationY);

                                // With keyframes 1, 1, 0, 0 the down hint stays opaque for the
                                // first third of the progress, fades in the middle third and stays
                                // transparent for the last third, then runs backwards on the next
                                // pass.
                                ObjectAnimator swipeDownAlpha =
                                        ObjectAnimator.ofFloat(
                                                swipeDownHint,
                                                "alpha",
                                                1.0f, 1.0f, 0.0f, 0.0f
                                        );
                                swipeDownAlpha.setRepeatCount(ValueAnimator.INFINITE);
                                swipeDownAlpha.setInterpolator(new AccelerateDecelerateInterpolator());
                                swipeDownAlpha.setDuration(1500);
                                swipeDownAlpha.setRepeatMode(ValueAnimator.REVERSE);

                                // Pulses the accept button down from its resting offset by the
                                // same distance as the up hint; every loop runs 1500 ms a pass, so
                                // the loops stay in step.
                                ObjectAnimator translation = createTranslationAnimator(acceptButton, defaultTranslationY);

                                // The pulse scale is a plain factor, read with TypedValue.getFloat
                                // rather than as a dimension.
                                TypedValue pulseFactor = new TypedValue();
                                getResources()
                                        .getValue(
                                                R.dimen.ipcall_accept_button_pulse_scale, pulseFactor, true);
                                float factor = pulseFactor.getFloat();
                                ObjectAnimator widthAnimation = createScaleAnimator(factor, "scaleX");
                                ObjectAnimator heightAnimation = createScaleAnimator(factor, "scaleY");

                                // All six animators start together and none ends on its own, so
                                // the set stops only through cancel or pause.
                                hintAnimatorSet = new AnimatorSet();
                                hintAnimatorSet
                                        .play(translation)
                                        .with(widthAnimation)
                                        .with(heightAnimation)
                                        .with(wobble)
                                        .with(swipeUpTranslation)
                                        .with(swipeDownAlpha);
                            }
                            // Animator pause and resume exist from KITKAT. A set that
                            // pauseHintAnimation paused is resumed where it stopped; a new set, or
                            // one on older platforms where pausing cancels, starts from the
                            // beginning.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                                    && hintAnimatorSet.isStarted()) {
                                hintAnimatorSet.resume();
                            } else {
                                hintAnimatorSet.start();
                            }
                        }
                    }
                }, 1000);
            }
            // Cleared so that the not-ringing branch slides the end button in again after the call
            // stops ringing.
            endSlideDone = false;
        } else if (CallEngine.getRingingCall() != null) {
            cancelHintAnimation();
            setButtonEnabled(endButton, true);
            if (!endSlideDone) {
                setButtonEnabled(acceptButton, false);
                // Slides the end button's translationX to 0 over 400 ms; the end listener then
                // sets it to exactly 0.
                endButton
                        .animate()
                        .translationX(0)
                        .setDuration(400)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .setListener(
                                new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        endButton.setTranslationX(0);
                                    }
                                });
                endSlideDone = true;
            }
        } else {
            // No ringing call: hints stop, the accept button hides and the end button is shown and
            // slid to 0 every time, because this branch does not check endSlideDone.
            cancelHintAnimation();
            setButtonEnabled(acceptButton, false);
            endSlideDone = false;
            setButtonEnabled(endButton, true);
            endButton
                    .animate()
                    .translationX(0)
                    .setDuration(400)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setListener(
                            new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    endButton.setTranslationX(0);
                                }
                            });
        }
    }

    /**
     * Resets the accept icon's colour filter to the accept background colour; MULTIPLY scales the
     * icon's own pixels by that colour.
     */
    private void applyAcceptTint() {
        int tint = ContextCompat.getColor(getContext(), R.color.voip_accept_button_background);
        acceptButton.setColorFilter(tint, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Freezes the loop at its current values during a swipe; the isRunning check leaves an
     * unstarted set alone. Before KITKAT, cancel is used instead and the set stays non-null, so
     * the next show starts it again.
     */
    private void pauseHintAnimation() {
        if (hintAnimatorSet != null && hintAnimatorSet.isRunning()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                hintAnimatorSet.pause();
            } else {
                hintAnimatorSet.cancel();
            }
        }
    }

    /**
     * Stops the loop for good and nulls the set so a later show builds new animators; the hints
     * are hidden only when a set existed.
     */
    private void cancelHintAnimation() {
        if (hintAnimatorSet != null) {
            hintAnimatorSet.cancel();
            hintAnimatorSet = null;
            hideHints();
        }
    }

    private void hideHints() {
        swipeUpHint.setVisibility(View.INVISIBLE);
        swipeDownHint.setVisibility(View.INVISIBLE);
    }

    /**
     * Closes the screen only for an outgoing call that has not connected: an active call that is
     * neither connected nor incoming, with the activity not already finishing.
     */
    private void dismissCall() {
        if (CallEngine.getActiveCall() != null
                && !CallEngine.isConnected()
                && !CallEngine.isIncoming()
                && !getActivity().isFinishing()) {
            getActivity().moveTaskToBack(true);
            getActivity().finish();
        }
    }

    /**
     * Takes two colour resource ids, resolves them and mixes their ARGB channels; ratio 0 gives
     * colorA, 1 gives colorB, and 0.25 keeps three quarters of colorA.
     */
    private int blendColor(int colorA, int colorB, float ratio) {
        return ColorUtils.blendARGB(
                ContextCompat.getColor(getContext(), colorA),
                ContextCompat.getColor(getContext(), colorB),
                ratio);
    }

    /**
     * Scales the accept button from 1 to factor and back forever, at 1500 ms a pass like the other
     * hint loops.
     */
    private ObjectAnimator createScaleAnimator(float factor, String property) {
        ObjectAnimator animation =
                ObjectAnimator.ofFloat(acceptButton, property, 1f, factor);
        animation.setRepeatCount(ValueAnimator.INFINITE);
        animation.setDuration(1500);
        animation.setRepeatMode(ValueAnimator.REVERSE);
        return animation;
    }

    /**
     * Loops the view's translationY between length and length plus the pulse distance; with length
     * 10 px and a distance of 6 px it runs 10, 16, 10 and so on.
     */
    private ObjectAnimator createTranslationAnimator(View view, float length) {
        ObjectAnimator animator =
                ObjectAnimator.ofFloat(
                        view,
                        "translationY",
                        length,
                        length
                                + getResources()
                                .getDimension(R.dimen.ipcall_accept_button_pulse_distance));
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(1500);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        return animator;
    }

    /**
     * Maps one swipe step onto the accept button. completeness = progress / limit drives the tint
     * blends and rotation: progress 30 of max 120 gives 0.25, a background a quarter of the way to
     * targetBackgroundTint, and with hangUpRotation 135 a turn of 33.75 degrees. limit must be
     * non-zero, and nothing clamps completeness above 1.
     */
    private void applyButtonTransition(
            float progress, float limit, int targetBackgroundTint, int targetFilterTint, int hangUpRotation, boolean buttonRaise) {
        float completeness = progress / limit;

        int tint =
                blendColor(R.color.voip_accept_button_drawable, targetBackgroundTint, completeness);
        acceptButton.setSupportBackgroundTintList(
                new ColorStateList(new int[][] {new int[0]}, new int[] {tint}));

        int blend =
                blendColor(R.color.voip_accept_button_background, targetFilterTint, completeness);

        acceptButton.setColorFilter(blend, PorterDuff.Mode.MULTIPLY);

        // The hints go invisible on every progress step; onReset shows them again when its
        // spring-back ends.
        hideHints();

        // Only the first step of a swipe records the start offset, so later steps that have
        // already moved the button do not overwrite it.
        if (!tintApplied) {
            savedTranslationY = acceptButton.getTranslationY();
        }

        float translationY;
        // Accept swipes lift the button by the progress value used directly as pixels, so progress
        // 30 puts it 30 px above the default. Reject swipes add the absolute value of
        // defaultTranslationY times completeness, which always moves it down: with a default of
        // -40 and completeness 0.5 it adds 20 and sits at -20.
        if (buttonRaise) {
            translationY = -progress;
        } else {
            translationY = Math.abs(defaultTranslationY * completeness);
        }

        acceptButton.setTranslationY(defaultTranslationY + translationY);

        // The turn follows completeness: 0 for accept, up to hangUpRotation degrees for reject.
        acceptButton.setRotation(completeness * hangUpRotation);

        tintApplied = true;
    }

    /**
     * Disabling hides the button with INVISIBLE, not GONE, so it keeps its layout space; the
     * visibility change goes through ViewUtils.setVisibility.
     */
    private static void setButtonEnabled(ImageButton button, boolean enabled) {
        button.setEnabled(enabled);
        ViewUtils.setVisibility(button, enabled ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the view is not attached here and its root layout params
        // from XML are not applied.
        View view = inflater.inflate(R.layout.ip_call_footer_fragment, null);

        acceptButton = view.findViewById(R.id.ipcall_accept_button);
        endButton = view.findViewById(R.id.ipcall_end_button);
        swipeUpHint = view.findViewById(R.id.ipcall_swipe_up_to_accept_hint);
        swipeDownHint = view.findViewById(R.id.ipcall_swipe_down_to_reject_hint);
        content = view.findViewById(R.id.footer_content_wrapper);
        // Both offsets are read before updateButtonsForState, because the animators it builds
        // start from them.
        defaultTranslationY =
                getResources().getDimension(R.dimen.ipcall_accept_button_default_translation_y);
        swipeUpTranslationY =
                getResources().getDimension(R.dimen.ipcall_swipe_up_to_accept_hint_translation_y);

        // Three cases by engine state. A ringing call goes through dismissCall. A call that is not
        // incoming is hung up and the screen closed. An incoming call that is not ringing is hung
        // up, and the screen closes only if hangUp returns false and the call no longer reports
        // incoming.
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CallEngine.isCallRinging()) {
                    dismissCall();
                } else if (!CallEngine.isIncoming()) {
                    CallEngine.hangUp();
                    if (!getActivity().isFinishing()) {
                        getActivity().moveTaskToBack(true);
                        getActivity().finish();
                    }
                } else {
                    if (!CallEngine.hangUp()) {
                        if (!CallEngine.isIncoming()
                                && !getActivity().isFinishing()
                                && !CallEngine.isIncoming()) {
                            getActivity().moveTaskToBack(true);
                            getActivity().finish();
                        }
                    }
                }
            }
        });
        // Must be set before the state update, or the ringing branch would not post its delayed
        // setup.
        rootView = view;
        updateButtonsForState();
        return view;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Cleared on start so showing and hiding the footer work again after a save.
        stateSaved = false;
    }

    /**
     * The hint animators repeat without end, so they are cancelled here; onResume's state update
     * starts them again while the call still rings.
     */
    @Override
    public final void onPause() {
        super.onPause();
        cancelHintAnimation();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // From here until onStart, showFooterContent and hideFooterContent change nothing.
        stateSaved = true;
    }

    @Override
    public final void onAcceptProgress(int progress, int max) {
        // Pauses the loop first so the pulse and wobble do not fight the translation set by the
        // swipe.
        pauseHintAnimation();
        // Accept swaps the two accept colours between background and icon as the swipe completes,
        // with no rotation, and lifts the button.
        applyButtonTransition(progress, max, R.color.voip_accept_button_background, R.color.voip_accept_button_drawable, 0, true);
    }

    @Override
    public final void onAccept() {
        // The call is accepted only if it still rings, but the button is always hidden and the
        // loop stopped.
        if (CallEngine.isCallRinging()) {
            CallEngine.acceptCall();
        }
        setButtonEnabled(acceptButton, false);
        cancelHintAnimation();
        tintApplied = false;
    }

    @Override
    public final void onRejectProgress(int progress, int max) {
        pauseHintAnimation();
        // Reject blends toward the end button's colours, turns up to 135 degrees and moves the
        // button down.
        applyButtonTransition(progress, max, R.color.voip_end_button_background, R.color.voip_end_button_drawable, 135, false);
    }

    @Override
    public final void onReject() {
        // Rejects in every case; dismissCall then closes the screen only for an outgoing call that
        // has not connected.
        CallEngine.rejectCall();
        dismissCall();
        setButtonEnabled(acceptButton, false);
        cancelHintAnimation();
        tintApplied = false;
    }

    @Override
    public final void onReset() {
        // Full alpha is restored, because the down hint's loop may have stopped while it was faded
        // out.
        swipeUpHint.animate().alpha(1.0f).start();
        swipeDownHint.animate().alpha(1.0f).start();
        // The colour filter snaps back at once; only the background tint is animated.
        applyAcceptTint();

        // Animates the background tint from its current list to the accept drawable colour;
        // ObjectAnimator has no evaluator for ColorStateList, so ColorStateEvaluator supplies one.
        final ObjectAnimator tint =
                ObjectAnimator.ofObject(
                        acceptButton,
                        "supportBackgroundTintList",
                        new ColorStateEvaluator(),
                        acceptButton.getSupportBackgroundTintList(),
                        new ColorStateList(
                                new int[][] {new int[0]},
                                new int[] {
                                        ContextCompat.getColor(
                                                getContext(), R.color.voip_accept_button_drawable)
                                }));
        tint.setRepeatCount(0);
        tint.setDuration(400);

        final ObjectAnimator rotation = ObjectAnimator.ofFloat(acceptButton, "rotation", 0);
        rotation.setRepeatCount(0);
        rotation.setInterpolator(new AccelerateDecelerateInterpolator());
        rotation.setDuration(400);

        // Springs back to savedTranslationY with an overshoot; if no progress step came since the
        // last reset, this is still the start offset of the previous swipe.
        final ObjectAnimator slide =
                ObjectAnimator.ofFloat(acceptButton, "translationY", savedTranslationY);
        slide.setRepeatCount(0);
        slide.setInterpolator(new OvershootInterpolator());
        slide.setDuration(400);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(slide).with(rotation).with(tint);
        animatorSet.addListener(
                new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {}

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // When the spring-back ends, the hints come back and the loop is built or
                        // resumed with the same steps as the ringing branch's delayed task,
                        // whatever the call state is.
                        swipeUpHint.setVisibility(View.VISIBLE);
                        swipeDownHint.setVisibility(View.VISIBLE);
                        if (hintAnimatorSet == null) {
                            ObjectAnimator wobble =
                                    ObjectAnimator.ofFloat(
                                            acceptButton,
                                            "translationX",
                                            0, 0,
                                            0, 0, 0, 0, 0, 0,
                                            0, 0, 0, 0, 0, 0,
                                            -getResources().getDimension(R.dimen.ipcall_accept_button_wobble_size),
                                            getResources().getDimension(R.dimen.ipcall_accept_button_wobble_size),
                                            -getResources().getDimension(R.dimen.ipcall_accept_button_wobble_size),
                                            getResources().getDimension(R.dimen.ipcall_accept_button_wobble_size),
                                            -getResources().getDimension(R.dimen.ipcall_accept_button_wobble_size),
                                            getResources().getDimension(R.dimen.ipcall_accept_button_wobble_size),
                                            -getResources().getDimension(R.dimen.ipcall_accept_button_wobble_size),
                                            getResources().getDimension(R.dimen.ipcall_accept_button_wobble_size),
                                            -getResources().getDimension(R.dimen.ipcall_accept_button_wobble_size),
                                            getResources().getDimension(R.dimen.ipcall_accept_button_wobble_size),
                                            -getResources().getDimension(R.dimen.ipcall_accept_button_wobble_size),
                                            getResources().getDimension(R.dimen.ipcall_accept_button_wobble_size),
                                            -getResources().getDimension(R.dimen.ipcall_accept_button_wobble_size),
                                            getResources().getDimension(R.dimen.ipcall_accept_button_wobble_size),
                                            -getResources().getDimension(R.dimen.ipcall_accept_button_wobble_size),
                                            getResources().getDimension(R.dimen.ipcall_accept_button_wobble_size),
                                            -getResources().getDimension(R.dimen.ipcall_accept_button_wobble_size),
                                            getResources().getDimension(R.dimen.ipcall_accept_button_wobble_size),
                                            -getResources().getDimension(R.dimen.ipcall_accept_button_wobble_size),
                                            getResources().getDimension(R.dimen.ipcall_accept_button_wobble_size)

                                    );
                            wobble.setRepeatCount(ValueAnimator.INFINITE);
                            wobble.setDuration(1500);
                            wobble.setRepeatMode(ValueAnimator.REVERSE);

                            ObjectAnimator swipeUpTranslation = createTranslationAnimator(swipeUpHint, swipeUpTranslationY);

                            ObjectAnimator swipeDownAlpha =
                                    ObjectAnimator.ofFloat(
                                            swipeDownHint,
                                            "alpha",
                                            1.0f, 1.0f, 0.0f, 0.0f
                                    );
                            swipeDownAlpha.setRepeatCount(ValueAnimator.INFINITE);
                            swipeDownAlpha.setInterpolator(new AccelerateDecelerateInterpolator());
                            swipeDownAlpha.setDuration(1500);
                            swipeDownAlpha.setRepeatMode(ValueAnimator.REVERSE);

                            ObjectAnimator translation = createTranslationAnimator(acceptButton, defaultTranslationY);

                            TypedValue pulseFactor = new TypedValue();
                            getResources()
                                    .getValue(
                                            R.dimen.ipcall_accept_button_pulse_scale, pulseFactor, true);
                            float factor = pulseFactor.getFloat();
                            ObjectAnimator widthAnimation = createScaleAnimator(factor, "scaleX");
                            ObjectAnimator heightAnimation = createScaleAnimator(factor, "scaleY");

                            hintAnimatorSet = new AnimatorSet();
                            hintAnimatorSet
                                    .play(translation)
                                    .with(widthAnimation)
                                    .with(heightAnimation)
                                    .with(wobble)
                                    .with(swipeUpTranslation)
                                    .with(swipeDownAlpha);
                        }
                        // Resumes a set that pauseHintAnimation paused; otherwise starts it from
                        // the beginning.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                                && hintAnimatorSet.isStarted()) {
                            hintAnimatorSet.resume();
                        } else {
                            hintAnimatorSet.start();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {}

                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                });
        animatorSet.start();
        // Cleared at once, not when the spring-back ends, so the next swipe's first step records
        // savedTranslationY again.
        tintApplied = false;
    }

    /**
     * Slides the content up from its own height to 0 over 300 ms, or shows it at once. It does
     * nothing after a state save, before onCreateView, or when the content is already visible.
     */
    public final void showFooterContent(boolean animated) {
        if (!stateSaved && rootView != null && content.getVisibility() != View.VISIBLE) {
            content.setEnabled(true);
            if (animated) {
                // Starts one full height down, so the slide covers exactly the content's height.
                content.setTranslationY(content.getHeight());
                content.setVisibility(View.VISIBLE);
                content
                        .animate()
                        .translationY(0f)
                        .setDuration(300)
                        .setInterpolator(new DecelerateInterpolator())
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                // Sets translation to exactly 0 and alpha to 1 when the slide
                                // ends.
                                content.setTranslationY(0);
                                content.setAlpha(1.0f);
                            }
                        });
            } else {
                // The non-animated path shows the content at once.
                content.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Mirror of showFooterContent: slides the content down by its height, then hides it.
     */
    public final void hideFooterContent(boolean animated) {
        // The content is disabled before the slide, so it takes no input while it moves.
        if (!stateSaved && rootView != null && content.getVisibility() == View.VISIBLE) {
            content.setEnabled(false);
            if (animated) {
                content
                        .animate()
                        .translationY(content.getHeight())
                        .setDuration(300)
                        .setInterpolator(new AccelerateInterpolator())
                        .setListener(new HeaderHideListener(this));
            } else {
                content.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public final void onEngineStateChanged() {
        // Each engine change works out the layout again from CallEngine's current state.
        updateButtonsForState();
    }

    /**
     * Blends only the default colours of two ColorStateLists, so per-state colours are dropped and
     * the result uses one colour for every state; at fraction 0.5 each ARGB channel is halfway
     * between the two.
     */
    public final class ColorStateEvaluator implements TypeEvaluator {

        @Override
        public final Object evaluate(float fraction, Object startValue, Object endValue) {
            final ColorStateList startStateList = (ColorStateList) startValue;
            final ColorStateList endStateList = (ColorStateList) endValue;
            int result = ColorUtils.blendARGB(startStateList.getDefaultColor(), endStateList.getDefaultColor(), fraction);
            return new ColorStateList(new int[][] {new int[0]}, new int[] {result});
        }
    }
}
