// Stand-in for the picture on the phone's preview surface under Robolectric: the camera stand-in
// shows each preview request here, and PixelCopy from that surface, or a TextureView's bitmap,
// draws the scene the request sees: eight colour bars across the sensor, cropped by the zoom,
// brightened by the exposure, with a bright line that moves with the frame count.
package com.gardebex.phonecam.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.view.PixelCopy;
import android.view.Surface;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPixelCopy;

@Implements(PixelCopy.class)
public class StubPixelCopy extends ShadowPixelCopy {
    private static final int[] BARS = {Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.RED, Color.BLUE, Color.BLACK};
    private static final Map<Surface, Object[]> SHOWN = new ConcurrentHashMap<>();

    static void show(Surface surface, CaptureRequest request, long frameNumber) {
        SHOWN.put(surface, new Object[] {request, frameNumber});
    }

    /** Draws the newest picture shown on a preview surface still in use; false when there is none. */
    public static boolean drawPreview(Bitmap dest) {
        Object[] newest = null;
        for (Map.Entry<Surface, Object[]> shown : SHOWN.entrySet()) {
            if (shown.getKey().isValid() && (newest == null || (Long) shown.getValue()[1] > (Long) newest[1])) newest = shown.getValue();
        }
        if (newest != null) draw((CaptureRequest) newest[0], (Long) newest[1], dest);
        return newest != null;
    }

    @Implementation
    protected static void request(Surface source, Rect rect, Bitmap dest, PixelCopy.OnPixelCopyFinishedListener listener, Handler handler) {
        Object[] shown = SHOWN.get(source);
        if (shown != null) draw((CaptureRequest) shown[0], (Long) shown[1], dest);
        int result = shown == null ? PixelCopy.ERROR_SOURCE_NO_DATA : PixelCopy.SUCCESS;
        handler.post(() -> listener.onPixelCopyFinished(result));
    }

    /** The share of the sensor that the request's crop covers, and the exposure's brightness. */
    private static float[] view(CaptureRequest request) {
        Rect crop = request.get(CaptureRequest.SCALER_CROP_REGION);
        if (crop == null) crop = StubCamera.ACTIVE_ARRAY;
        Integer iso = request.get(CaptureRequest.SENSOR_SENSITIVITY);
        Long exposure = request.get(CaptureRequest.SENSOR_EXPOSURE_TIME);
        Integer ae = request.get(CaptureRequest.CONTROL_AE_MODE);
        float light = ae != null && ae == CaptureRequest.CONTROL_AE_MODE_OFF && iso != null && exposure != null
                ? Math.min(2f, iso * exposure / (200f * 16_666_666f)) : 1f;
        float width = StubCamera.ACTIVE_ARRAY.width();
        return new float[] {crop.left / width, crop.right / width, light};
    }

    private static int bar(float[] view, float u) {
        int index = Math.min(7, Math.max(0, (int) ((view[0] + u * (view[1] - view[0])) * 8)));
        int c = BARS[index];
        return Color.rgb(Math.min(255, (int) (Color.red(c) * view[2])), Math.min(255, (int) (Color.green(c) * view[2])),
                Math.min(255, (int) (Color.blue(c) * view[2])));
    }

    static void draw(CaptureRequest request, long frameNumber, Bitmap dest) {
        float[] view = view(request);
        Canvas canvas = new Canvas(dest);
        Paint paint = new Paint();
        int width = dest.getWidth();
        for (int x = 0; x < width; x += 2) {
            paint.setColor(bar(view, (x + 1f) / width));
            canvas.drawRect(x, 0, x + 2, dest.getHeight(), paint);
        }
        paint.setColor(Color.WHITE);
        float y = (frameNumber % 60) / 60f * dest.getHeight();
        canvas.drawRect(0, y, width, y + Math.max(2, dest.getHeight() / 60f), paint);
    }

    /** A TextureView's bitmap is the newest preview picture, as the phone's compositor gives it. */
    @Implements(android.view.TextureView.class)
    public static class Texture extends org.robolectric.shadows.ShadowTextureView {
        @org.robolectric.annotation.RealObject private android.view.TextureView view;

        @Implementation
        protected Bitmap getBitmap(Bitmap bitmap) {
            if (bitmap != null && view.isAvailable()) drawPreview(bitmap);
            return bitmap;
        }
    }

    /** One luma line of the same scene, as the encoder's input. */
    static void scanLine(CaptureRequest request, long frameNumber, byte[] row) {
        float[] view = view(request);
        for (int x = 0; x < row.length; x++) {
            int c = bar(view, (x + 0.5f) / row.length);
            row[x] = (byte) ((Color.red(c) * 77 + Color.green(c) * 150 + Color.blue(c) * 29 + (int) (frameNumber % 2)) >> 8);
        }
    }
}
