// Stand-in for the graphics buffer queue behind a SurfaceTexture under Robolectric's native
// graphics, which has none: a Surface made from a SurfaceTexture gets a handle of its own that
// stays valid until it is released, as the preview and encoder surfaces of a real phone do.
package com.gardebex.phonecam.stubs;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNativeSurface;

@Implements(value = Surface.class, isInAndroidSdk = false)
public class StubSurface extends ShadowNativeSurface {
    private static final AtomicLong NEXT = new AtomicLong(0x5EED_0000_0000L);
    private static final Set<Long> HANDLES = ConcurrentHashMap.newKeySet();

    @Implementation
    protected static long nativeCreateFromSurfaceTexture(SurfaceTexture texture) {
        long handle = NEXT.incrementAndGet();
        HANDLES.add(handle);
        return handle;
    }

    @Implementation
    protected static boolean nativeIsValid(long handle) {
        return HANDLES.contains(handle) || (handle != 0 && ShadowNativeSurface.nativeIsValid(handle));
    }

    @Implementation
    protected static void nativeRelease(long handle) {
        if (!HANDLES.remove(handle)) ShadowNativeSurface.nativeRelease(handle);
    }
}
