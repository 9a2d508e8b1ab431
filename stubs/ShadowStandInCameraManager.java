// Device stand-in, not project code: Robolectric's CameraManager, whose cameras a run can mark as
// taken by a higher-priority client, so that opening one ends in onDisconnected, not onOpened.
package com.aldavan.capacitor.recorder.stubs;

import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraManager;

@Implements(CameraManager.class)
public class ShadowStandInCameraManager extends ShadowCameraManager {
  private static volatile boolean taken;

  /** Whether the cameras to be opened are held by another client. */
  public static void setTaken(boolean taken) {
    ShadowStandInCameraManager.taken = taken;
  }

  @Implementation
  @Override
  protected CameraDevice openCameraDeviceUserAsync(String cameraId, CameraDevice.StateCallback callback,
    Executor executor, int clientUid, int oomScoreOffset, int rotationOverride) {
    CameraDevice.StateCallback answer = !taken ? callback : new CameraDevice.StateCallback() {
      @Override
      public void onOpened(CameraDevice device) {
        // Robolectric would pass the opened device to onOpened; while taken, the same device goes
        // to onDisconnected, so the caller never sees it open.
        callback.onDisconnected(device);
      }

      @Override
      public void onDisconnected(CameraDevice device) {
        callback.onDisconnected(device);
      }

      @Override
      public void onError(CameraDevice device, int error) {
        callback.onError(device, error);
      }
    };
    return super.openCameraDeviceUserAsync(cameraId, answer, executor, clientUid, oomScoreOffset, rotationOverride);
  }
}
