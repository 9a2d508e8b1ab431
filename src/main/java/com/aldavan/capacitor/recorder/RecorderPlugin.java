/*
 * Exposes a Capacitor plugin named Recorder whose JavaScript methods forward to a single
 * Camera2Conductor kept for the plugin's lifetime. openCamera passes size, bitrate, frame rate and
 * dynamic range settings to initialize. startRecording and stopRecording drive recording to a
 * named file. closeCamera closes the camera, getCapabilities lists cameras, and handleOnDestroy
 * releases the conductor. Every method except setOnPreviewFrame catches any exception and rejects
 * the call with its message. setOnPreviewFrame instead keeps its call open for repeated results.
 */
package com.aldavan.capacitor.recorder;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import kotlin.jvm.internal.Intrinsics;

@CapacitorPlugin(name = "Recorder")
public final class RecorderPlugin extends Plugin {

  /**
   * Every plugin method shares this conductor, so camera and recording state persists between
   * calls.
   */
  private final Camera2Conductor camera2Conductor = new Camera2Conductor();

  @Override
  protected void handleOnDestroy() {
    this.camera2Conductor.release();
  }

  @PluginMethod
  public final void openCamera(PluginCall call) {
    try {
      String cameraId = call.getString("cameraId");
      // checkNotNull throws when an option is missing, and the catch below turns that into a
      // rejection of the call.
      Intrinsics.checkNotNull(cameraId);
      Integer width = call.getInt("width");
      Intrinsics.checkNotNull(width);

      Integer height = call.getInt("height");
      Intrinsics.checkNotNull(height);

      Integer previewWidth = call.getInt("previewWidth");
      Intrinsics.checkNotNull(previewWidth);

      Integer previewHeight = call.getInt("previewHeight");
      Intrinsics.checkNotNull(previewHeight);

      Integer bitrate = call.getInt("bitrate");
      Intrinsics.checkNotNull(bitrate);

      Integer fps = call.getInt("fps");
      Intrinsics.checkNotNull(fps);

      Integer dynamicRangeProfile = call.getInt("dynamicRangeProfile");
      Intrinsics.checkNotNull(dynamicRangeProfile);
      long longDynamicRangeProfile = dynamicRangeProfile;

      this.camera2Conductor.initialize(
        this.getContext(), cameraId, width, height, previewWidth, previewHeight, bitrate, fps,
        longDynamicRangeProfile, false
      );

      call.resolve(new JSObject()); // resolve call
    } catch (Exception e) {
      call.reject(e.getMessage(), e);
    }
  }

  @PluginMethod
  public final void startRecording(PluginCall call) {
    try {
      String filename = call.getString("filename");
      Intrinsics.checkNotNull(filename);

      // Location is used only when both coordinates are given. With one or neither, the 0.0
      // defaults below are still passed, but useLocation is false.
      boolean useLocation = call.hasOption("latitude") && call.hasOption("longitude");
      Float latitude = call.getFloat("latitude", 0.0f);
      Intrinsics.checkNotNull(latitude);

      Float longitude = call.getFloat("longitude", 0.0f);
      Intrinsics.checkNotNull(longitude);

      camera2Conductor.startRecording(
        this.getActivity(), this.getContext(), filename, useLocation, latitude, longitude
      );

      call.resolve(new JSObject()); // resolve call
    } catch (Exception e) {
      call.reject(e.getMessage(), e);
    }
  }

  @PluginMethod
  public final void stopRecording(PluginCall call) {
    try {
      camera2Conductor.stopRecording(this.getActivity(), this.getContext());
      call.resolve(new JSObject()); // resolve call
    } catch (Exception e) {
      call.reject(e.getMessage(), e);
    }
  }

  @PluginMethod
  public final void closeCamera(PluginCall call) {
    try {
      this.camera2Conductor.closeCamera();
      call.resolve(new JSObject()); // resolve call
    } catch (Exception e) {
      call.reject(e.getMessage(), e);
    }
  }

  @PluginMethod
  public final void getCapabilities(PluginCall call) {
    try {
      call.resolve(this.camera2Conductor.listCameras(this.getContext()));
    } catch (Exception e) {
      call.reject(e.getMessage(), e);
    }
  }

  @PluginMethod(returnType = "callback")
  public final void setOnPreviewFrame(PluginCall call) {
    // Keeping the call alive lets PreviewFrameCallback resolve it repeatedly rather than only
    // once.
    call.setKeepAlive(Boolean.TRUE);
    // Unlike the other methods this has no try/catch and never resolves the call itself. Results
    // arrive only through the listener.
    this.camera2Conductor.setFrameListener(new PreviewFrameCallback(call));
  }
}
