/*
 * Runs each plugin method through RecorderHost and a real Bridge, checking the replies, the files
 * in the app's external files directory, the activity's requested orientation and the media
 * scanner's paths. Each test gets a new host with printing off, and closeApp destroys the bridge
 * afterwards. Expected sizes, orientation and profiles depend on the camera installed by
 * StandInCamera.
 */
package com.aldavan.capacitor.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.graphics.ImageFormat;
import android.hardware.camera2.params.DynamicRangeProfiles;
import android.util.Base64;

import com.aldavan.capacitor.recorder.stubs.ShadowStandInCameraManager;
import com.aldavan.capacitor.recorder.stubs.ShadowStandInSurfaceImage;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/** Each job as an app runs it: a JavaScript call through a real Bridge to the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RecorderPluginTest {
  private RecorderHost host;
  private File files;

  @Before
  public void startApp() {
    // A null stream turns printing off, while replies are still counted.
    host = new RecorderHost(null);
    files = host.activity.getExternalFilesDir(null);
  }

  @After
  public void closeApp() {
    host.bridge.onDestroy();
  }

  /**
   * Always the first call of a test, so its callbackId is "1". The profile is added with put, so
   * it stays a long.
   */
  private JSONObject openCamera(long dynamicRangeProfile) throws Exception {
    return host.call("openCamera", new JSONObject("{cameraId: '0', width: 1280, height: 720, previewWidth: 640,"
      + " previewHeight: 480, bitrate: 4000000, fps: 30}").put("dynamicRangeProfile", dynamicRangeProfile));
  }

  private static void assertResolved(JSONObject reply) throws Exception {
    assertTrue(reply.toString(), reply.getBoolean("success"));
  }

  /**
   * Returns the error message, or an empty string when the error has none.
   */
  private static String rejection(JSONObject reply) throws Exception {
    assertFalse(reply.getBoolean("success"));
    return reply.getJSONObject("error").optString("message");
  }

  /** Waits for the frames of the next millis, and returns how many of call #id arrived. */
  private int framesWithin(String id, long millis) throws Exception {
    int before = host.replyCount(id);
    host.pause(millis);
    return host.replyCount(id) - before;
  }

  @Test
  public void getCapabilitiesListsTheCamera() throws Exception {
    JSONObject reply = host.call("getCapabilities", new JSONObject());
    assertResolved(reply);
    JSONObject camera = reply.getJSONObject("data").getJSONObject("0");
    assertEquals(90, camera.getInt("orientation"));
    assertEquals("[1,2]", camera.getJSONArray("dynamicRangeProfiles").toString());
    JSONArray preview = camera.getJSONArray("previewFormat");
    assertEquals(3, preview.length());
    // Entry 2 is the 640x480 size that openCamera asks for as preview.
    assertEquals("{\"width\":640,\"height\":480,\"minFrameDuration\":33333333,\"stallDuration\":0}",
      preview.getJSONObject(2).toString());
    assertEquals(3, camera.getJSONArray("recordingFormat").length());
    JSONObject allFormats = camera.getJSONObject("allFormats");
    assertEquals(3, allFormats.length());
    assertEquals(50_000_000L,
      allFormats.getJSONArray(String.valueOf(ImageFormat.JPEG)).getJSONObject(0).getLong("stallDuration"));
  }

  @Test
  public void openCameraResolves() throws Exception {
    assertResolved(openCamera(DynamicRangeProfiles.STANDARD));
  }

  @Test
  public void previewFramesArriveAsRgba() throws Exception {
    // Pure red, semi-planar as most devices give it.
    ShadowStandInSurfaceImage.setFrame(76, 85, 255, 2);
    try {
      openCamera(DynamicRangeProfiles.STANDARD);
      JSONObject frame = host.call("setOnPreviewFrame", new JSONObject());
      byte[] rgba = Base64.decode(frame.getJSONObject("data").getString("data"), Base64.DEFAULT);
      // 640 * 480 * 4 = 1,228,800 bytes, one RGBA pixel per preview pixel.
      assertEquals(640 * 480 * 4, rgba.length);
      byte[] red = {(byte) 254, 0, 0, (byte) 255};
      assertArrayEquals(red, Arrays.copyOfRange(rgba, 0, 4));
      assertArrayEquals(red, Arrays.copyOfRange(rgba, rgba.length - 4, rgba.length));
      // setOnPreviewFrame is call "2" after openCamera, so waiting for three replies means two
      // more frames after the first.
      host.awaitReplies("2", 3);
    } finally {
      // setFrame is static, so the default frame is restored for the other tests even if an
      // assertion fails.
      ShadowStandInSurfaceImage.setFrame(128, 128, 128, 1);
    }
  }

  @Test
  public void startRecordingRecords() throws Exception {
    openCamera(DynamicRangeProfiles.STANDARD);
    assertResolved(host.call("startRecording", new JSONObject("{filename: 'clip.mp4'}")));
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, host.activity.getRequestedOrientation());
    File clip = new File(files, "clip.mp4");
    long deadline = System.currentTimeMillis() + 10_000;
    // Polls for up to ten seconds until data appears in the file while recording is still running.
    while (clip.length() == 0 && System.currentTimeMillis() < deadline) {
      host.pause(20);
    }
    assertTrue("no sample muxed", clip.length() > 0);
  }

  @Test
  public void stopRecordingFinishesTheFile() throws Exception {
    openCamera(DynamicRangeProfiles.STANDARD);
    host.call("startRecording", new JSONObject("{filename: 'clip.mp4'}"));
    assertResolved(host.call("stopRecording", new JSONObject()));
    File clip = new File(files, "clip.mp4");
    // The stand-in encoder's access unit: a start code and an IDR NAL header.
    String samples = new String(Files.readAllBytes(clip.toPath()), "ISO-8859-1");
    assertTrue(samples.contains("\0\0\0\1\u0065"));
    // Exactly one path, the clip's, was scanned.
    assertEquals(Set.of(clip.getAbsolutePath()), ShadowMediaScannerConnection.getSavedPaths());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, host.activity.getRequestedOrientation());
  }

  @Test
  public void closeCameraStopsTheFrames() throws Exception {
    openCamera(DynamicRangeProfiles.STANDARD);
    host.call("setOnPreviewFrame", new JSONObject());
    assertResolved(host.call("closeCamera", new JSONObject()));
    // The first pause lets frames already queued arrive, and the window after it must have none.
    host.pause(300);
    assertEquals(0, framesWithin("2", 500));
  }

  @Test
  public void destroyingThePluginReleasesTheCamera() throws Exception {
    openCamera(DynamicRangeProfiles.STANDARD);
    host.call("setOnPreviewFrame", new JSONObject());
    host.bridge.onDestroy();
    host.pause(300);
    assertEquals(0, framesWithin("2", 500));
  }

  @Test
  public void openCameraRejectsAMissingOptionAnUnknownProfileAndATakenCamera() throws Exception {
    JSONObject noCamera = host.call("openCamera", new JSONObject("{width: 1280, height: 720, previewWidth: 640,"
      + " previewHeight: 480, bitrate: 4000000, fps: 30, dynamicRangeProfile: 1}"));
    // The call without cameraId is rejected, and its message is not checked.
    rejection(noCamera);
    // buildEncoder rejects PUBLIC_MAX before any encoder exists.
    assertEquals("Unknown dynamic range format", rejection(openCamera(DynamicRangeProfiles.PUBLIC_MAX)));
    ShadowStandInCameraManager.setTaken(true);
    try {
      // With the camera taken, openCameraDevice fails through onDisconnected and passes its
      // message on.
      assertEquals("Camera 0 has been disconnected", rejection(openCamera(DynamicRangeProfiles.STANDARD)));
    } finally {
      ShadowStandInCameraManager.setTaken(false);
    }
  }

  @Test
  public void aRejectedStartLeavesNothingToStop() throws Exception {
    openCamera(DynamicRangeProfiles.STANDARD);
    // resolveFile rejects the name before the encoder starts or the orientation is locked.
    assertEquals("Invalid file name: ../x.mp4",
      rejection(host.call("startRecording", new JSONObject("{filename: '../x.mp4'}"))));
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, host.activity.getRequestedOrientation());
    // recording stayed false, so stopRecording returns at once and resolves.
    assertResolved(host.call("stopRecording", new JSONObject()));
    assertEquals(0, files.list().length);
    // The rejected name would have landed in the parent directory, which stays empty of it.
    assertFalse(new File(files.getParentFile(), "x.mp4").exists());
    assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
  }

  @Test
  public void theLocationIsUsedOnlyWithBothCoordinates() throws Exception {
    // The muxer range-checks a location it is given, so latitude 100 shows whether it was.
    openCamera(DynamicRangeProfiles.STANDARD);
    // Only a latitude is given and the start resolves, so the out-of-range value never reached the
    // muxer.
    assertResolved(host.call("startRecording", new JSONObject("{filename: 'a.mp4', latitude: 100}")));
    host.call("stopRecording", new JSONObject());
    // With both coordinates the location is passed on, and the muxer's range check rejects it.
    assertEquals("Latitude: 100.0 out of range.",
      rejection(host.call("startRecording", new JSONObject("{filename: 'b.mp4', latitude: 100, longitude: 0}"))));
    // The refused start leaves the encoder as it was, so the next one records.
    assertResolved(host.call("startRecording", new JSONObject("{filename: 'c.mp4'}")));
  }
}
