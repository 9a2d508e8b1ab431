/*
 * Wraps the SessionConfiguration constructor in a static method that bundles session type, output
 * configurations, executor and state callback for creating a camera capture session.
 */
package com.aldavan.capacitor.recorder;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;

import java.util.List;
import java.util.concurrent.Executor;

public abstract class SessionConfigurationFactory {

  public static SessionConfiguration create(
    int sessionType,
    List<OutputConfiguration> outputs,
    Executor executor,
    CameraCaptureSession.StateCallback callback
  ) {
    return new SessionConfiguration(sessionType, outputs, executor, callback);
  }
}
