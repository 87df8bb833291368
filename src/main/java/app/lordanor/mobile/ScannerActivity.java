/*
 * Builds the scanner screen in code, then opens the camera from whichever comes last,
 * surfaceCreated or onResume. Preview frames pass through a throttle and a single in-flight flag,
 * and a copy of each frame is decoded on a one-thread executor. The first accepted decode sets
 * resultDelivered, returns the text under the "code" extra and finishes. If the camera cannot be
 * opened, the activity cancels with an "error" extra instead. The stopping and resultDelivered
 * flags are read from the camera callback and from the decode thread, so both are volatile.
 */
package app.lordanor.mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Rear-camera viewfinder with a centered square; preview frames are handed to QRDecoder on a background
 * thread. The camera is released whenever the activity pauses or the surface is destroyed.
 */
public final class ScannerActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * There is only one worker, and the decoding flag keeps at most one decode task queued or
     * running.
     */
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();
    /**
     * This is set by compareAndSet when a frame is accepted and cleared on every exit path. Frames
     * that arrive while it is true are dropped.
     */
    private final AtomicBoolean decoding = new AtomicBoolean(false);
    private Camera camera;
    private SurfaceView surfaceView;
    private volatile boolean stopping;
    private volatile boolean resultDelivered;
    /**
     * Holds the elapsedRealtime time of the last accepted frame and drives the 180 ms throttle.
     */
    private long lastFrameAt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        surfaceView = new SurfaceView(this);
        root.addView(surfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        surfaceView.getHolder().addCallback(this);
        View viewfinder = new View(this) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                // The overlay recomputes the square from its own size on each draw, so it stays in
                // step with ScannerGeometry.
                float[] frame = ScannerGeometry.finder(getWidth(), getHeight(), getResources().getDisplayMetrics().density);
                float left = frame[0];
                float top = frame[1];
                float side = frame[2];
                // The bracket length is capped at 30 dp or 12% of the side. For example, a 900 px
                // side at density 3 gives min(90, 108) = 90 px.
                float corner = Math.min(dp(30), side * 0.12f);
                // Four translucent rectangles cover the regions above, left of, right of and below
                // the square, leaving it clear.
                paint.setColor(0x88000000);
                canvas.drawRect(0, 0, getWidth(), top, paint);
                canvas.drawRect(0, top, left, top + side, paint);
                canvas.drawRect(left + side, top, getWidth(), top + side, paint);
                canvas.drawRect(0, top + side, getWidth(), getHeight(), paint);
                paint.setColor(0xFFD8C5FF);
                paint.setStrokeWidth(dp(3));
                paint.setStrokeCap(Paint.Cap.ROUND);
                // x and y pick each corner of the square. The sign flips on the far edges so every
                // bracket arm points inward.
                for (int x = 0; x < 2; x++) {
                    for (int y = 0; y < 2; y++) {
                        float cx = left + x * side;
                        float cy = top + y * side;
                        canvas.drawLine(cx, cy, cx + (x == 0 ? corner : -corner), cy, paint);
                        canvas.drawLine(cx, cy, cx, cy + (y == 0 ? corner : -corner), paint);
                    }
                }
            }
        };
        root.addView(viewfinder, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.VERTICAL);
        top.setPadding(dp(24), dp(24), dp(24), dp(24));
        top.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout header = new FrameLayout(this);
        Button back = new Button(this);
        back.setText("返回");
        styleButton(back, 0x55000000);
        back.setOnClickListener(v -> finish());
        header.addView(back, new FrameLayout.LayoutParams(dp(64), dp(44), Gravity.LEFT | Gravity.CENTER_VERTICAL));
        TextView title = new TextView(this);
        title.setText("扫描二维码");
        title.setTextColor(Color.WHITE);
        title.setTextSize(20);
        title.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        titleParams.leftMargin = dp(72);
        titleParams.rightMargin = dp(72);
        header.addView(title, titleParams);
        top.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));
        TextView hint = new TextView(this);
        hint.setText("对准电脑端的配对二维码");
        hint.setTextSize(13);
        hint.setTextColor(0xFFD8C3EF);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, dp(8), 0, 0);
        top.addView(hint);
        // This zero-height spacer with weight 1 absorbs the leftover height and pins the header
        // and hint to the top.
        top.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1));
        root.addView(top, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
    }

    /**
     * Rounds to whole pixels. At density 2.75, dp(3) gives 8.25, which rounds to 8.
     */
    private int dp(int dp) { return Math.round(dp * getResources().getDisplayMetrics().density); }

    private void styleButton(Button button, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(12));
        button.setBackground(drawable);
        button.setTextColor(0xFFDDC8F6);
        button.setTextSize(14);
        button.setAllCaps(false);
    }

    @Override public void surfaceCreated(SurfaceHolder holder) { openCamera(holder); }
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }
    @Override public void surfaceDestroyed(SurfaceHolder holder) { stopCamera(); }

    @Override protected void onResume() {
        super.onResume();
        // Clears stopping before the reopen. If the surface is not valid yet, surfaceCreated opens
        // the camera later instead.
        stopping = false;
        if (surfaceView != null && surfaceView.getHolder().getSurface().isValid()) openCamera(surfaceView.getHolder());
    }
    /**
     * stopping is set first so frame callbacks and decode tasks already in progress stop acting
     * before the camera is released.
     */
    @Override protected void onPause() { stopping = true; stopCamera(); super.onPause(); }
    @Override protected void onDestroy() { stopping = true; decoder.shutdownNow(); super.onDestroy(); }

    private void openCamera(SurfaceHolder holder) {
        // This guard lets onResume and surfaceCreated both call in without opening the camera
        // twice, and keeps it closed after a result.
        if (camera != null || stopping || resultDelivered) return;
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // If no back-facing camera is found, index 0 is used.
            int back = 0;
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) { back = i; break; }
            }
            camera = Camera.open(back);
            // The loop may leave info describing a later camera, so it is read again for the
            // chosen index.
            Camera.getCameraInfo(back, info);
            Camera.Parameters params = camera.getParameters();
            Camera.Size best = null;
            double bestScore = Double.MAX_VALUE;
            // Height over width is used because preview sizes are landscape while the screen is
            // portrait.
            float viewAspect = getResources().getDisplayMetrics().heightPixels / (float) getResources().getDisplayMetrics().widthPixels;
            for (Camera.Size size : params.getSupportedPreviewSizes()) {
                int pixels = size.width * size.height;
                if (size.width > 1920) continue;
                // Prefer a full-viewport preview shape first, then the largest resolution up to 1920 wide.
                double score = Math.abs(size.width / (double) size.height - viewAspect) + 100000.0 / pixels;
                if (score < bestScore) { best = size; bestScore = score; }
            }
            // If every size is wider than 1920, the camera's default preview size stays.
            if (best != null) params.setPreviewSize(best.width, best.height);
            if (params.getSupportedFocusModes() != null && params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (params.getSupportedFocusModes() != null && params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            camera.setParameters(params);
            // Rotates the preview by the sensor's mounting angle so it displays upright in
            // portrait.
            camera.setDisplayOrientation(info.orientation);
            camera.setPreviewDisplay(holder);
            Camera.Size live = camera.getParameters().getPreviewSize();
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int screenHeight = getResources().getDisplayMetrics().heightPixels;
            // Width and height are swapped because the preview is shown rotated. max fills the
            // screen and crops the overflow. For 1920x1080 on 1080x2340, the scale is max(1.0,
            // 1.219), giving a centered 1316x2340 surface.
            float scale = Math.max(screenWidth / (float) live.height, screenHeight / (float) live.width);
            FrameLayout.LayoutParams surfaceParams = new FrameLayout.LayoutParams(Math.round(live.height * scale), Math.round(live.width * scale), Gravity.CENTER);
            surfaceView.setLayoutParams(surfaceParams);
            camera.setPreviewCallback((data, current) -> {
                long now = SystemClock.elapsedRealtime();
                if (stopping || resultDelivered || data == null || now - lastFrameAt < 180 || !decoding.compareAndSet(false, true)) return;
                lastFrameAt = now;
                final Camera.Size frameSize;
                // The size is read for every frame. A failure releases the in-flight flag so later
                // frames can still be decoded.
                try { frameSize = current.getParameters().getPreviewSize(); }
                catch (Exception ignored) { decoding.set(false); return; }
                // The task decodes its own copy rather than the array passed to this callback.
                final byte[] copy = data.clone();
                // After onDestroy shuts the executor down, frames are dropped here rather than
                // submitted.
                if (decoder.isShutdown()) { decoding.set(false); return; }
                try {
                    decoder.submit(() -> {
                        try {
                            String result = QRDecoder.decode(copy, frameSize.width, frameSize.height);
                            // Decodes longer than 6000 characters are ignored. resultDelivered is
                            // set before posting to the UI thread, so later tasks cannot deliver a
                            // second result.
                            if (result != null && result.length() <= 6000 && !stopping && !resultDelivered) {
                                resultDelivered = true;
                                runOnUiThread(() -> { setResult(RESULT_OK, new Intent().putExtra("code", result)); finish(); });
                            }
                        } catch (Exception ignored) { }
                        finally { decoding.set(false); }
                    });
                } catch (RejectedExecutionException ignored) { decoding.set(false); }
            });
            camera.startPreview();
        } catch (Exception exception) {
            // This is the failure path for permission, open or parameter errors. Any partly opened
            // camera is released before the activity finishes.
            stopCamera();
            setResult(RESULT_CANCELED, new Intent().putExtra("error", "无法打开相机，请检查相机权限或粘贴连接口令"));
            finish();
        }
    }

    private void stopCamera() {
        // The field is cleared before releasing, so a second call from onPause or surfaceDestroyed
        // sees null and returns.
        Camera current = camera;
        camera = null;
        if (current == null) return;
        // Errors while stopping are swallowed so release still runs.
        try { current.setPreviewCallback(null); current.stopPreview(); } catch (Exception ignored) { }
        current.release();
    }
}
