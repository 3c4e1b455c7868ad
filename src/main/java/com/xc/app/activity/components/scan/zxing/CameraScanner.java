/*
 * Runs a camera-to-barcode loop with one frame in flight at a time. Both Handlers use this object
 * as their callback: mainHandler, on the main looper, gets RESTART_PREVIEW, DECODE_FAILED,
 * DECODE_SUCCEEDED and DECODE_ERROR, while decodeHandler, on the "decode" thread, gets DECODE and
 * QUIT. Opening the surface requests one preview frame, and each frame is posted to the decode
 * thread. A failed decode asks for the next frame, and a success ends the loop and goes to the
 * listener.
 */
package com.xc.app.activity.components.scan.zxing;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * Previews the camera on a surface and decodes its frames one at a time on a background thread;
 * the outcome comes back on the main thread through ScanListener.
 */
public class CameraScanner implements SurfaceHolder.Callback, Camera.PreviewCallback, Handler.Callback {

    /**
     * The Bundle key of the decoded frame's thumbnail bitmap.
     */
    public static final String THUMBNAIL = "thumbnail";

    private final ScanListener scanListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper(), this);
    /**
     * Started in the constructor, so each scanner owns one thread until quit.
     */
    private final HandlerThread decodeThread = new HandlerThread("decode");
    private final Handler decodeHandler;
    private final MultiFormatReader multiFormatReader = new MultiFormatReader();
    private Camera camera;

    public CameraScanner(ScanListener scanListener) {
        this.scanListener = scanListener;
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper(), this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            // The first one-shot frame request goes through the main handler and starts the loop.
            mainHandler.sendEmptyMessage(Ids.RESTART_PREVIEW);
        } catch (Exception e) {
            // Releases a camera that opened but failed later, then reports on the main thread. No
            // frames are requested after this.
            surfaceDestroyed(holder);
            mainHandler.obtainMessage(Ids.DECODE_ERROR, e).sendToTarget();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void restart(SurfaceHolder holder) {
        surfaceDestroyed(holder);
        surfaceCreated(holder);
    }

    public void quit() {
        surfaceDestroyed(null);
        // QUIT is queued behind any pending DECODE, so the thread ends after work already posted.
        // surfaceDestroyed ignores its holder, so null is accepted.
        decodeHandler.sendEmptyMessage(Ids.QUIT);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The size is read from the camera for each frame and travels in arg1 and arg2 with the
        // bytes.
        decodeHandler.obtainMessage(Ids.DECODE, size.width, size.height, data).sendToTarget();
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case Ids.DECODE:
                decode((byte[]) message.obj, message.arg1, message.arg2);
                break;
            case Ids.QUIT:
                decodeThread.quit();
                break;
            case Ids.DECODE_SUCCEEDED:
                scanListener.scanResult((Result) message.obj, message.getData());
                break;
            case Ids.DECODE_FAILED:
            // A one-shot callback fires once, so another frame comes only if requested here. None
            // is requested after a success or an error, and none once the camera is released.
            case Ids.RESTART_PREVIEW:
                // 请求下一帧
                if (camera != null) {
                    camera.setOneShotPreviewCallback(this);
                }
                break;
            case Ids.DECODE_ERROR:
                scanListener.scanError((Exception) message.obj);
                break;
        }
        return true;
    }

    /**
     * Runs on the decode thread: the frame's luminance (its first width × height bytes) read by
     * ZXing.
     */
    private void decode(byte[] data, int width, int height) {
        // The crop covers the whole frame from 0,0 and is not mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            Result result = multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            Message message = mainHandler.obtainMessage(Ids.DECODE_SUCCEEDED, result);
            Bundle bundle = new Bundle();
            bundle.putParcelable(THUMBNAIL, Bitmap.createBitmap(source.renderThumbnail(), source.getThumbnailWidth(),
                source.getThumbnailHeight(), Bitmap.Config.ARGB_8888));
            message.setData(bundle);
            message.sendToTarget();
        } catch (ReaderException e) {
            // A frame with no code is not an error and just asks for another frame.
            mainHandler.sendEmptyMessage(Ids.DECODE_FAILED);
        } finally {
            multiFormatReader.reset();
        }
    }
}
