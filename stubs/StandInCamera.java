// Device stand-in, not project code: the phone's camera "0" for Robolectric's CameraManager, with
// real output sizes, sensor orientation 90 and the HLG10 dynamic range profile.
package com.aldavan.capacitor.recorder.stubs;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.DynamicRangeProfiles;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;

public final class StandInCamera {
  // StreamConfiguration takes HAL formats: PRIVATE and YUV_420_888 match the public values, JPEG is
  // HAL_PIXEL_FORMAT_BLOB.
  private static final int HAL_BLOB = 0x21;

  private StandInCamera() {}

  /** Adds camera "0" to the context's CameraManager. */
  public static void install(Context context) {
    int[] formats = {ImageFormat.PRIVATE, ImageFormat.YUV_420_888, HAL_BLOB};
    int[][] sizes = {{1920, 1080}, {1280, 720}, {640, 480}};
    StreamConfiguration[] configs = new StreamConfiguration[formats.length * sizes.length];
    StreamConfigurationDuration[] minDurations = new StreamConfigurationDuration[configs.length];
    StreamConfigurationDuration[] stalls = new StreamConfigurationDuration[configs.length];
    int i = 0;
    for (int format : formats) {
      for (int[] size : sizes) {
        configs[i] = new StreamConfiguration(format, size[0], size[1], /* input= */ false);
        minDurations[i] = new StreamConfigurationDuration(format, size[0], size[1], 33_333_333L);
        stalls[i] = new StreamConfigurationDuration(format, size[0], size[1], format == HAL_BLOB ? 50_000_000L : 0L);
        i++;
      }
    }
    StreamConfigurationMap map = new StreamConfigurationMap(configs, minDurations, stalls,
      null, null, null, null, null, null, null, null, null, null, null, null,
      null, null, /* listHighResolution= */ false);

    // Only the stream map, sensor orientation and dynamic range profiles are set; keys every real
    // camera reports, such as LENS_FACING and INFO_SUPPORTED_HARDWARE_LEVEL, read as null here.
    CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
    ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
    shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map);
    shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
    // Triplets of profile, compatible profiles and latency. STANDARD is implied and may not be listed.
    shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_DYNAMIC_RANGE_PROFILES,
      new DynamicRangeProfiles(new long[] {DynamicRangeProfiles.HLG10, DynamicRangeProfiles.HLG10, 0L}));

    CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    ((ShadowCameraManager) Shadow.extract(manager)).addCamera("0", characteristics);
  }
}
