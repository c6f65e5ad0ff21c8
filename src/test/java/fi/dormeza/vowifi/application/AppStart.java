package fi.dormeza.vowifi.application;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command, not a test (surefire runs it only when named):
 * {@code mvn -B -o test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dstart=configured] [-Dlaunch=CLASS]}.
 * Robolectric creates the app from the manifest; the launcher entry (LaunchActivityMain, or the
 * activity named by launch) is started as the home screen starts it, and each activity the app
 * starts is followed. It prints the screen it lands on with its visible texts (and those of a
 * dialog over it) and writes it to target/start-screen.png. With
 * start=configured the app is first set up through its own chain, with the autoconfiguration
 * server stand-in, so LaunchActivityMain lands on the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestSupport {

    @Test
    public void start() throws Exception {
        prepareDevice();
        if ("configured".equals(System.getProperty("start"))) {
            registerThroughChain();
            // the app opens MainActivity once it is ready: that start, and the chain's own screens
            // that the walk showed, are dropped, so that the launch below is a new one
            started(MainActivity.class);
            // Each call removes one recorded start, so the empty loop drains them all.
            while (shadowOf(app).getNextStartedActivity() != null) {
            }
        }
        String entry = System.getProperty("launch", LaunchActivityMain.class.getName());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, entry);
        // setup runs create, start, resume and makes the activity visible, as a real launch does.
        ActivityController<? extends Activity> top = Robolectric.buildActivity(Class.forName(entry).asSubclass(Activity.class), launch).setup();
        Intent next;
        // Starts are taken in order, so a chain of redirects is followed to its end.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("started: " + cls.getSimpleName());
            // A start of the current, unfinished activity's class reaches it through onNewIntent;
            // any other start builds a new activity.
            if (cls.isInstance(top.get()) && !top.get().isFinishing()) {
                top.newIntent(next);
            } else {
                top = Robolectric.buildActivity(cls, next).setup();
            }
            // Runs the posted main-thread work, so any starts it triggers are recorded before the
            // next poll.
            shadowOf(Looper.getMainLooper()).idle();
        }
        Activity screen = top.get();
        System.out.println("=== screen: " + screen.getClass().getName());
        List<String> texts = new ArrayList<>();
        View decor = screen.getWindow().getDecorView();
        collectTexts(decor, texts);
        // Only the latest dialog, and only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.add("--- dialog over it:");
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        for (String text : texts) {
            System.out.println("  " + text);
        }
        // The png property overrides the path; a relative path is taken from the working
        // directory.
        File png = new File(System.getProperty("png", "target/start-screen.png")).getAbsoluteFile();
        writePng(decor, dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null, png);
        System.out.println("=== PNG: " + png);
    }

    static void collectTexts(View view, List<String> texts) {
        // isShown is false for a hidden view or one under a hidden ancestor, so hidden subtrees
        // are skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Line breaks become " / " so each text prints on one line.
            texts.add(((TextView) view).getText().toString().replace("\n", " / "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the screen, and a dialog centred over it, into a PNG. */
    static void writePng(View decor, View dialog, File file) throws Exception {
        // Measured to the display size so the PNG shows the whole screen.
        int width = decor.getResources().getDisplayMetrics().widthPixels;
        int height = decor.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialog != null) {
            // Dims the screen behind the dialog, at 0x99 of 0xFF alpha, about 60%.
            canvas.drawColor(0x99000000);
            // 90% of the width and at most the full height: a width of 1080 gives 972.
            dialog.measure(View.MeasureSpec.makeMeasureSpec(width * 9 / 10, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            dialog.layout(0, 0, dialog.getMeasuredWidth(), dialog.getMeasuredHeight());
            // Centres the dialog: 1080 wide with a 972 dialog shifts it 54 to the right.
            canvas.translate((width - dialog.getMeasuredWidth()) / 2f, (height - dialog.getMeasuredHeight()) / 2f);
            dialog.draw(canvas);
        }
        // Creates the target directory when it is missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless; the quality argument is ignored for it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
