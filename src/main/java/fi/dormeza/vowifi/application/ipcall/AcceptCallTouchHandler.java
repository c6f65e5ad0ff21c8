/*
 * Turns vertical swipes on the incoming-call control into accept and reject decisions, and reports
 * drag progress to registered SwipeListener objects. onTouch tracks the drag from ACTION_DOWN,
 * reports progress on every ACTION_MOVE, and decides on ACTION_UP from the drag distance. It then
 * forwards every event to a GestureDetectorCompat, whose onFling can still accept or reject fast,
 * short swipes. The decidedOnRelease flag is shared between the two paths so a gesture is decided
 * only once. A release that decides nothing posts a delayed reset, and a later accept or reject
 * cancels it.
 */
package fi.dormeza.vowifi.application.ipcall;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import ir.mci.vowifi.R;

import java.util.ArrayList;
import java.util.List;

class AcceptCallTouchHandler implements View.OnTouchListener {
    /**
     * Thresholds are pixel sizes read from dimension resources in the constructor; the drag
     * thresholds are compared with the magnitude of dragOffset.
     */
    private int rejectDragThreshold;

    private int acceptDragThreshold;

    private int rejectFlingVelocity;

    private int acceptFlingVelocity;

    private int rejectFlingDistance;

    private int acceptFlingDistance;

    private float touchDownY;

    /**
     * Current y minus the ACTION_DOWN y, so it is positive when dragging down (reject) and
     * negative when dragging up (accept).
     */
    private float dragOffset;

    /** Set when the release of the current gesture already accepted or rejected. */
    private boolean decidedOnRelease;

    private GestureDetectorCompat gestureDetector;

    private List<SwipeListener> listeners = new ArrayList<>();

    /**
     * Bound to the looper of the thread that constructs this handler; reset callbacks run there.
     */
    private Handler handler = new Handler();

    public interface SwipeListener {
        void onReset();

        void onAccept();

        void onReject();

        void onRejectProgress(int offset, int maxOffset);

        void onAcceptProgress(int offset, int maxOffset);
    }

    private boolean isDraggedDown() {
        return dragOffset > 0;
    }

    private void notifyAccept() {
        cancelPendingReset();
        for (SwipeListener listener : listeners) {
            listener.onAccept();
        }
    }

    private void notifyReject() {
        cancelPendingReset();
        for (SwipeListener listener : listeners) {
            listener.onReject();
        }
    }

    /**
     * Posted 50 ms after an undecided release; notifyAccept and notifyReject remove it, so a fling
     * recognised right after the same ACTION_UP cancels the reset.
     */
    private Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            cancelPendingReset();
            for (SwipeListener listener : listeners) {
                listener.onReset();
            }
        }
    };

    private void cancelPendingReset() {
        handler.removeCallbacks(resetRunnable);
    }

    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown keeps the detector tracking the gesture so it can later
            // report onFling.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Upward movement gives a negative y delta, so the accept distance is compared with <=
            // and is expected to be zero or negative. Only the vertical velocity velocityY is
            // checked, by magnitude.
            boolean acceptTrigger = e2.getY() - e1.getY() <= acceptFlingDistance && Math.abs(velocityY) >= acceptFlingVelocity;
            // Downward movement gives a positive delta, so a reject fling needs at least
            // rejectFlingDistance pixels down and enough vertical speed.
            boolean rejectTrigger = e2.getY() - e1.getY() >= rejectFlingDistance && Math.abs(velocityY) >= rejectFlingVelocity;
            // Accept wins when both conditions hold. onTouch evaluates the drag thresholds on
            // ACTION_UP first, so a gesture that the drag already decided notifies nothing more.
            if (decidedOnRelease) {
                return true;
            } else if (acceptTrigger) {
                notifyAccept();
            } else if (rejectTrigger) {
                notifyReject();
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }
    };

    public AcceptCallTouchHandler(Context context) {
        rejectDragThreshold = context.getResources().getDimensionPixelSize(
                R.dimen.ipcall_reject_gesture_drag_threshold);
        acceptDragThreshold = context.getResources().getDimensionPixelSize(
                R.dimen.ipcall_accept_gesture_drag_threshold);
        rejectFlingVelocity = context.getResources().getDimensionPixelSize(
                R.dimen.ipcall_reject_button_fling_velocity_threshold_per_sec);
        acceptFlingVelocity = context.getResources().getDimensionPixelSize(
                R.dimen.ipcall_accept_button_fling_velocity_threshold_per_sec);
        rejectFlingDistance = context.getResources().getDimensionPixelSize(
                R.dimen.ipcall_reject_button_fling_distance_threshold);
        acceptFlingDistance = context.getResources().getDimensionPixelSize(
                R.dimen.ipcall_accept_button_fling_distance_threshold);

        gestureDetector = new GestureDetectorCompat(context, gestureListener);
        // Long press is off so that holding the control before swiping does not turn the gesture
        // into a long press.
        gestureDetector.setIsLongpressEnabled(false);
    }

    public final void removeListener(SwipeListener listener) {
        // Loops until no equal entry remains, although addListener already prevents duplicates.
        while (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public final void addListener(SwipeListener listener) {
        // A listener equal to one already present is ignored, so each listener is notified once
        // per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // getAction is not masked, so multi-touch pointer actions match none of these cases and go
        // only to the detector.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownY = event.getY();
                dragOffset = 0;
                decidedOnRelease = false;
                break;
            case MotionEvent.ACTION_UP:
                // Example with acceptDragThreshold 100: down at y 500, last move at y 380 gives
                // dragOffset -120, magnitude 120 >= 100, so accept.
                boolean acceptTrigger = dragOffset <= 0 && Math.abs(dragOffset) >= acceptDragThreshold;
                boolean rejectTrigger = isDraggedDown() && Math.abs(dragOffset) >= rejectDragThreshold;
                decidedOnRelease = acceptTrigger || rejectTrigger;
                if (acceptTrigger) {
                    notifyAccept();
                } else if (rejectTrigger) {
                    notifyReject();
                } else {
                    // Neither threshold reached: any earlier pending reset is replaced by one that
                    // runs 50 ms later.
                    cancelPendingReset();
                    handler.postDelayed(resetRunnable, 50);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                dragOffset = event.getY() - touchDownY;
                for (SwipeListener listener : listeners) {
                    // Progress is clamped to the threshold; with rejectDragThreshold 100, a drag
                    // of 150 px down reports onRejectProgress(100, 100).
                    int dragOffsetAbs = Math.abs(Math.round(dragOffset));
                    if (isDraggedDown()) {
                        listener.onRejectProgress(Math.min(dragOffsetAbs, rejectDragThreshold), rejectDragThreshold);
                    } else {
                        listener.onAcceptProgress(Math.min(dragOffsetAbs, acceptDragThreshold), acceptDragThreshold);
                    }
                }
                break;
        }
        // The detector sees the event after the ACTION_UP block has set decidedOnRelease, which
        // onFling relies on.
        return gestureDetector.onTouchEvent(event);
    }
}
