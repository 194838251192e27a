// Android's part under Robolectric: installs the phone's stand-ins (camera, encoders, MediaStore,
// microphone, preview picture), grants the app's permissions, and gives a TextureView the
// SurfaceTexture that a real phone's compositor gives it once the view is on screen.
package com.gardebex.phonecam.stubs;

import android.Manifest;
import android.app.Application;
import android.graphics.SurfaceTexture;
import android.provider.MediaStore;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import java.lang.reflect.Field;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioRecord;

public final class StubPhone {
    private StubPhone() {}

    public static void install(Application app) {
        StubCamera.install(app);
        StubCodecs.install();
        Robolectric.setupContentProvider(StubMediaStore.class, MediaStore.AUTHORITY);
        ShadowAudioRecord.setSource(new StubMicrophone());
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Runs the main looper in real time, with the device clock kept in step, until [done] holds or
     * [timeoutMs] of real time have passed; returns whether it held.
     */
    public static boolean run(long timeoutMs, java.util.function.BooleanSupplier done) {
        long start = System.nanoTime();
        long last = start;
        while (true) {
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            long now = System.nanoTime();
            if (now - start > timeoutMs * 1_000_000L) return false;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            now = System.nanoTime();
            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofNanos(now - last));
            last = now;
        }
    }

    /** Gives every TextureView under [root] its SurfaceTexture and tells its listener. */
    public static void surfacesReady(View root) {
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) surfacesReady(group.getChildAt(i));
        }
        if (!(root instanceof TextureView) || ((TextureView) root).isAvailable()) return;
        try {
            SurfaceTexture texture = new SurfaceTexture(false);
            Field surface = TextureView.class.getDeclaredField("mSurface");
            surface.setAccessible(true);
            surface.set(root, texture);
            Field listener = TextureView.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            TextureView.SurfaceTextureListener l = (TextureView.SurfaceTextureListener) listener.get(root);
            if (l != null) l.onSurfaceTextureAvailable(texture, Math.max(1, root.getWidth()), Math.max(1, root.getHeight()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
