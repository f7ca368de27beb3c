/*
 * Runs one scan page. The static start stores the config and callback and launches the activity,
 * and onCreate builds the views and opens the camera once permission is held. Each preview frame,
 * or a picked gallery picture decoded on a worker thread, goes through decode. The first non-empty
 * result pauses decoding and reaches the callback via onCodes, after which the page resumes,
 * closes or waits for reScan. The static current field lets MNScanManager reach the open page.
 */
package com.maning.mlkitscanner.scan.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.maning.mlkitscanner.R;
import com.maning.mlkitscanner.scan.MNScanManager;
import com.maning.mlkitscanner.scan.callback.act.MNScanCallback;
import com.maning.mlkitscanner.scan.model.MNScanConfig;
import com.maning.mlkitscanner.scan.view.LoadingDialog;
import com.maning.mlkitscanner.scan.view.ScanLineView;
import com.vivo.push.compat.ApiCompat;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The scan page: the camera preview under the scan line and the owner's shade view, decoding each
 * preview frame, or a picture from the gallery, with zxing.
 */
public class ScanPreviewActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_ALBUM = 2;
    /**
     * How long continuous scanning waits after a result before it reads the next frame.
     */
    private static final long CONTINUOUS_PAUSE_MS = 1000;

    /**
     * Set by start before the activity is launched, because the Intent carries neither; every page
     * reads the pair given by the latest start.
     */
    private static MNScanConfig config;
    private static MNScanCallback callback;
    /**
     * The page MNScanManager acts on. It is set in onCreate and cleared in onDestroy only by the
     * page it still points to.
     */
    private static ScanPreviewActivity current;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Camera camera;
    /**
     * Read once when the camera opens; it gives the width and height needed to read each preview
     * frame's bytes.
     */
    private Camera.Size previewSize;
    private SurfaceHolder surfaceHolder;
    private ScanLineView scanLineView;
    private TextView tvHint;
    /**
     * Set by a result: frames are not decoded until reScan, or the continuous pause, clears it.
     */
    private boolean paused = false;

    /**
     * Launches without asking for a result. The caller's screen gets no exit animation (0), while
     * the page enters with the configured one.
     */
    public static void start(Activity activity, MNScanConfig scanConfig, MNScanCallback scanCallback) {
        config = scanConfig;
        callback = scanCallback;
        activity.startActivity(new Intent(activity, ScanPreviewActivity.class));
        activity.overridePendingTransition(scanConfig.getActivityOpenAnime(), 0);
    }

    /**
     * The open page, or null.
     */
    public static ScanPreviewActivity getCurrent() {
        return current;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        int uiFlags = config.isStatusBarDarkMode() ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0;
        if (config.isFullScreenScan()) {
            uiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        }
        getWindow().getDecorView().setSystemUiVisibility(uiFlags);
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so
        // statusBarColor and bgColor must be colour strings such as the default #00000000.
        getWindow().setStatusBarColor(Color.parseColor(config.getStatusBarColor()));
        setContentView(R.layout.mn_scan_activity_preview);
        ((SurfaceView) findViewById(R.id.surface_view)).getHolder().addCallback(this);
        tvHint = findViewById(R.id.tv_scan_hint);
        tvHint.setText(config.getScanHintText());
        scanLineView = findViewById(R.id.scan_line_view);
        // setScanConfig measures the view, so it waits for the first layout.
        scanLineView.post(() -> scanLineView.setScanConfig(config));
        FrameLayout shade = findViewById(R.id.fl_custom_view);
        shade.setBackgroundColor(Color.parseColor(config.getBgColor()));
        // A layout ID of 0 means no custom shade view. The view is inflated against shade for its
        // layout params but added by hand, then handed to the owner's callback.
        if (config.getCustomShadeViewLayoutID() != 0) {
            View customShadeView = getLayoutInflater().inflate(config.getCustomShadeViewLayoutID(), shade, false);
            shade.addView(customShadeView);
            if (config.getCustomViewBindCallback() != null) {
                config.getCustomViewBindCallback().onBindView(customShadeView);
            }
        }
        if (config.isSupportZoom()) {
            ScaleGestureDetector pinch = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    // Every scale event moves the zoom one step, whatever the factor: 1.08 gives
                    // +1, 0.95 gives -1, and exactly 1 also gives -1.
                    zoom(detector.getScaleFactor() > 1 ? 1 : -1);
                    return true;
                }
            });
            shade.setOnTouchListener((v, event) -> pinch.onTouchEvent(event));
        }
        // With the permission already held, the camera opens at once; otherwise it waits for
        // onRequestPermissionsResult.
        if (ApiCompat.checkPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            ApiCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked. A refusal, or any other request code, leaves the
        // page without a camera and sends no result.
        if (requestCode == REQUEST_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        }
    }

    private void openCamera() {
        camera = Camera.open();
        previewSize = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback(this);
        startPreview();
    }

    private void startPreview() {
        // Needs both the camera and the surface. openCamera and surfaceCreated each call this, and
        // whichever runs second actually starts the preview.
        if (camera == null || surfaceHolder == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Dropping the holder keeps a later startPreview from using a dead surface; the camera
        // itself stays open until onDestroy.
        surfaceHolder = null;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // After a result, frames are dropped until the pause ends, so one code is not reported
        // again on every following frame.
        if (paused) {
            return;
        }
        // Preview frames are NV21: the first width * height bytes are the luminance.
        List<String> texts = decode(new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height,
                0, 0, previewSize.width, previewSize.height, false));
        // An empty list means no code in this frame; nothing is sent and the next frame is tried.
        if (!texts.isEmpty()) {
            onCodes(texts);
        }
    }

    /**
     * The texts of every code in the picture; with isInvertcolors, of light-on-dark codes too.
     */
    private List<String> decode(LuminanceSource source) {
        List<String> texts = new ArrayList<>();
        GenericMultipleBarcodeReader reader = new GenericMultipleBarcodeReader(new MultiFormatReader());
        // With isInvertcolors the same picture is read a second time, inverted, and the texts from
        // both passes are appended without removing duplicates.
        for (LuminanceSource picture : config.isInvertcolors() ? Arrays.asList(source, source.invert()) : Collections.singletonList(source)) {
            try {
                // decodeMultiple throws NotFoundException when it finds nothing, so a pass adds
                // either all its codes or none.
                for (Result result : reader.decodeMultiple(new BinaryBitmap(new HybridBinarizer(picture)))) {
                    texts.add(result.getText());
                }
            } catch (NotFoundException e) {
                // No code in this picture.
            }
        }
        return texts;
    }

    private void onCodes(List<String> texts) {
        // Pausing comes first, so frames arriving during the callback or while the page closes are
        // not decoded again.
        paused = true;
        if (config.isShowVibrate()) {
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(200);
        }
        if (config.isShowBeep()) {
            new ToneGenerator(AudioManager.STREAM_MUSIC, 100).startTone(ToneGenerator.TONE_PROP_BEEP);
        }
        // The texts go out as a copied ArrayList under INTENT_KEY_RESULT_SUCCESS.
        callback.onActivityResult(MNScanManager.RESULT_SUCCESS,
                new Intent().putStringArrayListExtra(MNScanManager.INTENT_KEY_RESULT_SUCCESS, new ArrayList<>(texts)));
        // Continuous wins over auto-close: it lifts the pause after CONTINUOUS_PAUSE_MS, so a
        // result at 0 ms allows the next decode from about 1000 ms. With neither option, the page
        // stays paused until reScan.
        if (config.isContinuous()) {
            handler.postDelayed(() -> paused = false, CONTINUOUS_PAUSE_MS);
        } else if (config.isDoneAutoCloseEnable()) {
            close();
        }
    }

    public void reScan(String msg) {
        // A null or empty msg keeps the current hint.
        if (!TextUtils.isEmpty(msg)) {
            tvHint.setText(msg);
        }
        paused = false;
    }

    public boolean isLightOn() {
        return camera != null && Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
    }

    public void setLight(boolean on) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
    }

    private void zoom(int step) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.isZoomSupported()) {
            // Clamped to 0..getMaxZoom: at 0 a step of -1 stays 0, and at the maximum a step of +1
            // stays at the maximum.
            parameters.setZoom(Math.max(0, Math.min(parameters.getMaxZoom(), parameters.getZoom() + step)));
            camera.setParameters(parameters);
        }
    }

    public void openAlbum() {
        startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), REQUEST_ALBUM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other requests, a cancelled pick, and a result without a picture URI are ignored and
        // send nothing.
        if (requestCode != REQUEST_ALBUM || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri picture = data.getData();
        LoadingDialog loadingDialog = new LoadingDialog(this, config.getLoadingTip());
        loadingDialog.show();
        // Decoding runs off the main thread while the dialog shows; the result goes back to the UI
        // thread, which dismisses the dialog and reports.
        new Thread(() -> {
            List<String> texts = decodePicture(picture);
            runOnUiThread(() -> {
                loadingDialog.dismiss();
                if (texts.isEmpty()) {
                    // No code, or no readable picture, gives RESULT_FAIL with null data, and the
                    // page stays open.
                    callback.onActivityResult(MNScanManager.RESULT_FAIL, null);
                } else {
                    onCodes(texts);
                }
            });
        }).start();
    }

    private List<String> decodePicture(Uri picture) {
        try (InputStream in = getContentResolver().openInputStream(picture)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // A stream that BitmapFactory cannot decode gives null, and so an empty list.
            if (bitmap != null) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // One ARGB int per pixel: a 1000 x 800 picture needs 800,000 ints.
                int[] pixels = new int[width * height];
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                return decode(new RGBLuminanceSource(width, height, pixels));
            }
        } catch (IOException e) {
            // An unreadable picture holds no code.
        }
        return Collections.emptyList();
    }

    /**
     * Closes the page and tells the callback it was cancelled.
     */
    public void cancel() {
        close();
        callback.onActivityResult(MNScanManager.RESULT_CANCEL, null);
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    private void close() {
        finish();
        // Called after finish so the configured exit animation replaces the default, while the
        // screen below enters with none (0).
        overridePendingTransition(0, config.getActivityExitAnime());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer page may already be current, so only this page's own reference is cleared.
        if (current == this) {
            current = null;
        }
        // Drops a pending end of the pause so it cannot run after the page is gone.
        handler.removeCallbacksAndMessages(null);
        scanLineView.destroyView();
        if (camera != null) {
            // The preview callback is removed before release so no frame reaches onPreviewFrame
            // afterwards.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }
}
