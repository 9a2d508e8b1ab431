/*
 * Replays plugin calls from a JSON array through RecorderHost, printing each reply and the size of
 * every file left in the external files directory.
 */
package com.aldavan.capacitor.recorder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the app that loads the plugin. It runs the JavaScript calls of a JSON file
 * (-Dcalls=..., example/calls.json by default), one after another, prints their replies, destroys
 * the plugins as a closing app does, and prints the recorded files. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderExample {

  @Test
  public void run() throws Exception {
    JSONArray calls = new JSONArray(Files.readString(Paths.get(System.getProperty("calls", "example/calls.json"))));
    RecorderHost host = new RecorderHost(System.out);
    for (int i = 0; i < calls.length(); i++) {
      JSONObject call = calls.getJSONObject(i);
      // Each entry needs a method string, options default to an empty object, and each call waits
      // up to 30 seconds for its first reply.
      host.call(call.getString("method"), call.has("options") ? call.getJSONObject("options") : new JSONObject());
    }
    // The sizes below are read only after the plugins are destroyed.
    host.bridge.onDestroy();
    for (File file : host.activity.getExternalFilesDir(null).listFiles()) {
      System.out.println("recorded " + file + ": " + file.length() + " bytes");
    }
  }
}
