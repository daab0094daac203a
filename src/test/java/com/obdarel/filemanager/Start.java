package com.obdarel.filemanager;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start: runs the app in its host, Robolectric, as a device would launch it. It launches the
 * manifest's MAIN/LAUNCHER activity, or the activity named by -Dstart.activity with the extras of
 * -Dstart.extras (key=value,...: true/false and whole numbers are passed as such, the rest as
 * text), with the host's stand-ins installed. Activities the screen starts in the app are launched
 * in turn, as the device would, until one stays. It prints the screen's view tree and writes a PNG
 * (-Dstart.png, default target/start.png); the printed tree is also written beside it
 * (target/start.txt). -Dstart.prefs (key=value,...) puts values in the app's
 * store first, as data an earlier run left on the device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        TestHost.media();
        TestHost.storage();
        TestHost.dranotoApps();
        // Stored values go in before launch, so onCreate already reads them.
        TestHost.prefs(System.getProperty("start.prefs", ""));

        Intent intent;
        String name = System.getProperty("start.activity", "");
        if (name.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(intent, 0);
            // The first activity matching launcher is used. An empty query result would throw
            // here.
            intent.setClassName(RuntimeEnvironment.getApplication(), launchers.get(0).activityInfo.name);
        } else {
            intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
        }
        putExtras(intent, System.getProperty("start.extras", ""));

        Activity activity = launch(intent);
        // An activity still running ends the loop at once. Otherwise at most five hops are
        // followed.
        for (int hop = 0; hop < 5 && activity.isFinishing(); hop++) {
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            // Following stops on an intent with no explicit component, such as an implicit one, or
            // on one for another package.
            if (next == null || next.getComponent() == null
                    || !next.getComponent().getPackageName().equals(activity.getPackageName())) {
                break;
            }
            out("START " + activity.getClass().getName() + " started "
                    + next.getComponent().getClassName());
            activity = launch(next);
        }

        View root = activity.getWindow().getDecorView();
        out("SCREEN " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        print(root, "");
        // Only the most recent dialog is printed, and only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out("DIALOG");
            print(dialog.getWindow().getDecorView(), "");
        }

        // createBitmap rejects zero sizes, so a view not yet laid out still gets a 1 × 1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.png", "target/start.png")).getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        out("PNG " + png);
        // For example, "target/start.png" becomes "target/start.txt". A path without the .png
        // suffix just gains ".txt", so "shot.jpg" becomes "shot.jpg.txt".
        File tree = new File(png.getPath().replaceAll("\\.png$", "") + ".txt");
        try (FileOutputStream out = new FileOutputStream(tree)) {
            out.write(sOut.toString().getBytes("UTF-8"));
        }
    }

    /**
     * The buffer is static and is never cleared, so a second run in the same JVM appends to the
     * first run's lines.
     */
    private static final StringBuilder sOut = new StringBuilder();

    private static void out(Object line) {
        System.out.println(line);
        sOut.append(line).append('\n');
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        ComponentName component = intent.getComponent();
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
        // TestHost.launch resumes and shows the activity only when onCreate did not finish it.
        Activity activity = TestHost.launch(cls, intent).get();
        // Running posted main-thread work lets startActivity calls and layout take effect before
        // the caller checks isFinishing.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void putExtras(Intent intent, String extras) {
        for (String pair : extras.split(",")) {
            int eq = pair.indexOf('=');
            // This skips pairs without '=' and pairs with an empty key. It also skips the single
            // empty string that splitting "" yields.
            if (eq <= 0) {
                continue;
            }
            String key = pair.substring(0, eq).trim();
            String value = pair.substring(eq + 1).trim();
            if (value.equals("true") || value.equals("false")) {
                intent.putExtra(key, Boolean.parseBoolean(value));
            } else if (value.matches("-?\\d{1,9}")) {
                intent.putExtra(key, Integer.parseInt(value));
            } else {
                intent.putExtra(key, value);
            }
        }
    }

    private static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getName());
        // Only ids with a non-zero top byte, as resource ids have, are looked up by name. Small
        // ids set in code would make getResourceEntryName throw.
        if (view.getId() != View.NO_ID && (view.getId() & 0xff000000) != 0) {
            line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        line.append(view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE
                ? " GONE" : " INVISIBLE");
        out(line);
        // A GONE group's children are left out, but the children of an INVISIBLE group are still
        // printed.
        if (view instanceof ViewGroup && view.getVisibility() != View.GONE) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
