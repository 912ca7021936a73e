package com.zalvinix.jsnunez87.interfaztablet.Video;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Preview surface that shows the given camera's preview and releases that camera when the surface
 * is destroyed.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private Camera mainCamera;
    public SurfaceHolder holder;
    public int cameraID=-1;
    public CameraPreview(Context context, Camera camera) {
        super(context);

        mainCamera = camera;

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        holder = getHolder();
        holder.addCallback(this);
    }

    public void reconnectCamera(Context context, Camera camera) {
        mainCamera = camera;

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        holder = getHolder();
        holder.addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("Camera:","SurfaceCreated ");
        // The Surface has been created, now tell the camera where to draw the preview. With no
        // camera, as after a failed cambiarCamara, there is nothing to show.
        if (mainCamera == null) return;
        try {
            // reconnect throws IOException when the camera cannot be locked again; that failure,
            // like a failed setPreviewDisplay, is only logged and leaves no preview.
            mainCamera.reconnect();
            mainCamera.setPreviewDisplay(holder);
            mainCamera.startPreview();
        } catch (IOException e) {
            Log.d("BECD/Camera:", "Error setting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mainCamera != null) {
            mainCamera.setPreviewCallback(null);
            // After this, surface events no longer reach this view until reconnectCamera registers
            // it again.
            getHolder().removeCallback(this);
            mainCamera.stopPreview();
            mainCamera.release();
            // Cleared so that a later destroy or cambiarCamara does not release the same camera
            // twice.
            mainCamera = null;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // If your preview can change or rotate, take care of those events here.
        // Make sure to stop the preview before resizing or reformatting it.

    }
    public void cambiarCamara ()
    {
        if (mainCamera != null) {
            mainCamera.stopPreview();
            mainCamera.release();
            mainCamera = null;
        }
        try{
            // Always opens camera 0 regardless of cameraID. A failure is only printed, which can
            // leave mainCamera null or open without a preview.
            mainCamera = Camera.open(0);
            mainCamera.setPreviewDisplay(holder);
            mainCamera.startPreview();
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
