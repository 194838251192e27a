// The launcher: does Android's part for one phone under Robolectric. It installs the phone's
// stand-ins, sets the role and name the user would choose, starts MainActivity with its
// permissions granted, runs the main looper in real time, prints each change of the status line,
// taps the buttons it is told to by their descriptions, and saves a screenshot of the window.
//
//   mvn -q test -Dtest=PhoneLauncher -Dphonecam.role=CAMERA -Dphonecam.name=Cam-A -Dphonecam.seconds=20 \
//       -Dphonecam.taps="4:Record local,9:Stop local"
//
// Properties: phonecam.role (CAMERA, DIRECTOR or BOTH), phonecam.name, phonecam.seconds (how long
// it runs), phonecam.taps (second:description pairs), phonecam.screenshot (PNG path, default
// target/phonecam-<name>.png).
package com.gardebex.phonecam.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.gardebex.phonecam.MainActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Preferences are written before StubPhone.install and the activity's setup, and surfacesReady
 * runs only after setup, once the layout's views exist. The callback given to StubPhone.run
 * returns false, so the looper runs for the whole phonecam.seconds. On each pass the callback
 * reads the private statusLine field by reflection and prints it when it changes. It also fires
 * each tap whose second has passed once, removing it from the list while looping over a copy. The
 * screenshot and the activity's teardown follow the run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w840dp-h420dp-land-mdpi")
public class PhoneLauncher {
    @Test
    public void launch() throws Exception {
        String name = System.getProperty("phonecam.name", "PhoneCam");
        RuntimeEnvironment.getApplication().getSharedPreferences("phonecam", 0).edit()
                .putString("role", System.getProperty("phonecam.role", "CAMERA")).putString("name", name).commit();
        StubPhone.install(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        View content = activity.findViewById(android.R.id.content);
        StubPhone.surfacesReady(content);
        List<String[]> taps = new ArrayList<>();
        for (String tap : System.getProperty("phonecam.taps", "").split(",")) {
            if (tap.contains(":")) taps.add(tap.split(":", 2));
        }
        long seconds = Long.parseLong(System.getProperty("phonecam.seconds", "15"));
        long start = System.currentTimeMillis();
        String[] shown = {""};
        StubPhone.run(seconds * 1000, () -> {
            String status = statusLine(activity);
            if (!status.equals(shown[0])) {
                shown[0] = status;
                System.out.printf("[%s %5.1fs] %s%n", name, (System.currentTimeMillis() - start) / 1000.0, status.replace('\n', '|'));
            }
            double elapsed = (System.currentTimeMillis() - start) / 1000.0;
            for (String[] tap : new ArrayList<>(taps)) {
                if (elapsed >= Double.parseDouble(tap[0])) {
                    taps.remove(tap);
                    View button = find(content, tap[1].trim());
                    System.out.printf("[%s %5.1fs] tap %s: %s%n", name, elapsed, tap[1].trim(), button == null ? "not found" : "done");
                    if (button != null) button.performClick();
                }
            }
            return false;
        });
        File png = new File(System.getProperty("phonecam.screenshot", "target/phonecam-" + name.replaceAll("[^A-Za-z0-9_-]", "_") + ".png"));
        screenshot(content, png);
        System.out.printf("[%s] screenshot %s%n", name, png.getAbsolutePath());
        controller.pause().stop().destroy();
    }

    public static String statusLine(MainActivity activity) {
        try {
            java.lang.reflect.Field field = MainActivity.class.getDeclaredField("statusLine");
            field.setAccessible(true);
            return String.valueOf(((TextView) field.get(activity)).getText());
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }

    public static View find(View view, String description) {
        CharSequence mine = view.getContentDescription();
        if (mine != null && mine.toString().startsWith(description) && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), description);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Draws the window as the compositor would: the camera's preview under the views. */
    static void screenshot(View content, File png) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, content.getWidth()), Math.max(1, content.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        composite(content, content, canvas);
        content.draw(canvas);
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void composite(View root, View view, Canvas canvas) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextureView && ((TextureView) view).isAvailable()) {
            TextureView texture = (TextureView) view;
            Bitmap frame = texture.getBitmap(Math.max(1, texture.getWidth()), Math.max(1, texture.getHeight()));
            int[] at = new int[2];
            int[] origin = new int[2];
            texture.getLocationInWindow(at);
            root.getLocationInWindow(origin);
            canvas.save();
            canvas.translate(at[0] - origin[0], at[1] - origin[1]);
            canvas.concat(texture.getTransform(new Matrix()));
            canvas.drawBitmap(frame, 0, 0, null);
            canvas.restore();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) composite(root, ((ViewGroup) view).getChildAt(i), canvas);
        }
    }
}
