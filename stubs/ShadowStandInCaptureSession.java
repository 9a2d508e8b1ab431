// Device stand-in, not project code: a capture session whose repeating request delivers about 30
// frames a second on the request's handler, drawing once on each target Surface and then calling
// onCaptureCompleted. It stops once the device is closed; stopRepeating leads to onReady.
package com.aldavan.capacitor.recorder.stubs;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.view.Surface;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowStandInCaptureSession extends ShadowCameraCaptureSessionImpl {
  private static final ScheduledExecutorService CLOCK = Executors.newSingleThreadScheduledExecutor(runnable -> {
    Thread thread = new Thread(runnable, "stand-in-camera-clock");
    thread.setDaemon(true);
    return thread;
  });

  @RealObject private CameraCaptureSessionImpl session;
  // A frame of an older request is dropped.
  private volatile int generation;
  private ScheduledFuture<?> ticks;
  private Handler handler;

  @Implementation
  @Override
  protected synchronized int setRepeatingRequest(
    CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
    if (ticks != null) ticks.cancel(false);
    this.handler = handler;
    int gen = ++generation;
    // A null handler fails here on the first tick, whereas Android posts a repeating request's
    // callbacks to the calling thread's Looper.
    ticks = CLOCK.scheduleAtFixedRate(
      () -> handler.post(() -> frame(gen, request, callback)), 0, 33, TimeUnit.MILLISECONDS);
    return gen;
  }

  @Implementation
  protected synchronized void stopRepeating() {
    if (ticks != null) ticks.cancel(false);
    generation++;
    CameraCaptureSession.StateCallback state = ReflectionHelpers.getField(session, "mStateCallback");
    handler.post(() -> state.onReady(session));
  }

  private void frame(int gen, CaptureRequest request, CameraCaptureSession.CaptureCallback callback) {
    if (gen != generation) return;
    try {
      // Robolectric's device throws here once CameraDevice.close() has run.
      ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(session, "mDeviceImpl"),
        "checkIfCameraClosedOrInError");
    } catch (RuntimeException closed) {
      ticks.cancel(false);
      return;
    }
    for (Surface target : request.getTargets()) {
      target.unlockCanvasAndPost(target.lockCanvas(null));
    }
    if (callback != null) {
      // Only onCaptureCompleted is called, with an empty TotalCaptureResult; on Android,
      // onCaptureStarted comes first and the result carries the frame's metadata.
      callback.onCaptureCompleted(session, request, Shadow.newInstanceOf(TotalCaptureResult.class));
    }
  }
}
