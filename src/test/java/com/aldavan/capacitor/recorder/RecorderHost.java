/*
 * Hosts the plugin in a Capacitor Bridge under Robolectric and gives tests a blocking call API.
 * Calls go in through the MessageHandler that the WebView holds as its androidBridge interface.
 * Replies come out as scripts captured from evaluateJavascript, queued, and parsed in pause while
 * the main looper is idled. Replies are counted per callbackId, so a call that keeps replying,
 * such as a frame listener, can be awaited reply by reply.
 */
package com.aldavan.capacitor.recorder;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.aldavan.capacitor.recorder.stubs.StandInCamera;
import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.cordova.MockCordovaInterfaceImpl;
import com.getcapacitor.cordova.MockCordovaWebViewImpl;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.cordova.ConfigXmlParser;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's part, which loads the plugin: a real Capacitor Bridge, under Robolectric, with
 * RecorderPlugin registered by class on the device stand-in's camera. Calls are posted as
 * Capacitor's JavaScript side posts them, and replies are read from the scripts that the Bridge
 * evaluates on its WebView.
 */
final class RecorderHost {
  /**
   * Reply scripts start with this prefix and end with one closing parenthesis, which pause strips
   * to leave the JSON.
   */
  private static final String REPLY = "window.Capacitor.fromNative(";

  final AppCompatActivity activity;
  final Bridge bridge;
  private final MessageHandler messageHandler;
  /**
   * Filled by evaluateJavascript and drained by pause, and is concurrent so that both sides can
   * touch it.
   */
  private final Queue<String> scripts = new ConcurrentLinkedQueue<>();
  /**
   * Both maps are written only by received, which pause calls on the test thread.
   */
  private final Map<String, JSONObject> lastReplies = new HashMap<>();
  private final Map<String, Integer> replyCounts = new HashMap<>();
  private final PrintStream out;
  /**
   * Incremented before each call, so the first call of a host is "1", the second "2", and so on,
   * and tests rely on that order.
   */
  private int callbackId;

  /** Replies are printed to out, unless it is null. */
  RecorderHost(PrintStream out) {
    this.out = out;
    // Bridge checks the WebView's version, which Robolectric leaves unset.
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "130.0.6723.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);

    // Attached only: create() would need AppCompat's own resources.
    activity = Robolectric.buildActivity(AppCompatActivity.class).get();
    // Installed before the Bridge is built, so the plugin's first call already finds it.
    StandInCamera.install(activity);
    // evaluateJavascript only records the script, and pause reads replies from this queue.
    WebView webView = new WebView(activity) {
      @Override
      public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        scripts.add(script);
      }
    };
    // MessageHandler posts its replies to the WebView, which must be in a window.
    activity.getWindowManager().addView(webView, new WindowManager.LayoutParams());

    // Bridge.Builder's wiring, less its lookup of the WebView in the activity's layout.
    ConfigXmlParser parser = new ConfigXmlParser();
    parser.parse(activity.getApplicationContext());
    MockCordovaInterfaceImpl cordova = new MockCordovaInterfaceImpl(activity);
    MockCordovaWebViewImpl cordovaWebView = new MockCordovaWebViewImpl(activity.getApplicationContext());
    cordovaWebView.init(cordova, parser.getPluginEntries(), parser.getPreferences(), webView);
    cordova.onCordovaInit(cordovaWebView.getPluginManager());
    bridge = new Bridge(activity, webView, List.of(RecorderPlugin.class), cordova,
      cordovaWebView.getPluginManager(), parser.getPreferences(), null);
    // The Bridge registers its MessageHandler on the WebView as androidBridge, and the shadow
    // hands it back so calls can skip JavaScript.
    messageHandler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
  }

  /** Posts a call as window.androidBridge.postMessage does, and waits for its reply as an await would. */
  JSONObject call(String method, JSONObject options) throws Exception {
    String id = String.valueOf(++callbackId);
    messageHandler.postMessage(new JSONObject()
      .put("type", "message")
      .put("callbackId", id)
      .put("pluginId", "Recorder")
      .put("methodName", method)
      .put("options", options)
      .toString());
    // The id is new, so its count is zero and this waits for the first reply.
    return awaitReplies(id, replyCount(id) + 1);
  }

  /** Waits until the call with this callbackId has had count replies, and returns the last. */
  JSONObject awaitReplies(String id, int count) throws Exception {
    // Gives up after 30 seconds with an AssertionError naming the reply number and the call.
    long deadline = System.currentTimeMillis() + 30_000;
    while (replyCount(id) < count) {
      if (System.currentTimeMillis() > deadline) {
        throw new AssertionError("no reply " + count + " to call " + id);
      }
      pause(10);
    }
    return lastReplies.get(id);
  }

  int replyCount(String id) {
    return replyCounts.getOrDefault(id, 0);
  }

  /** Lets the replies of the next millis arrive. */
  void pause(long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    // Runs at least once, so pause(0) still idles the looper and drains queued scripts.
    do {
      Thread.sleep(5);
      // The Bridge evaluates its replies on the main looper, which Robolectric runs only here.
      shadowOf(Looper.getMainLooper()).idle();
      for (String script; (script = scripts.poll()) != null; ) {
        if (script.startsWith(REPLY)) {
          // For example, "window.Capacitor.fromNative({...})" becomes "{...}" once the prefix and
          // the last character are cut.
          received(new JSONObject(script.substring(REPLY.length(), script.length() - 1)));
        }
      }
    } while (System.currentTimeMillis() < end);
  }

  private void received(JSONObject reply) throws Exception {
    String id = reply.getString("callbackId");
    int count = replyCount(id) + 1;
    replyCounts.put(id, count);
    lastReplies.put(id, reply);
    if (out == null) {
      return;
    }
    boolean success = reply.getBoolean("success");
    // A copy is shortened, so the reply kept in lastReplies stays whole.
    JSONObject shown = new JSONObject((success ? reply.getJSONObject("data") : reply.getJSONObject("error")).toString());
    for (Iterator<String> keys = shown.keys(); keys.hasNext(); ) {
      String key = keys.next();
      Object value = shown.get(key);
      // Strings over 80 characters, such as a Base64 frame, are shown as their length and their
      // first 40 characters.
      if (value instanceof String && ((String) value).length() > 80) {
        shown.put(key, "(" + ((String) value).length() + " chars) " + ((String) value).substring(0, 40) + "...");
      }
    }
    // Later replies to the same call are marked with their count, as in "#2 setOnPreviewFrame
    // reply 3 resolved".
    out.println("#" + id + " " + reply.getString("methodName") + (count > 1 ? " reply " + count : "")
      + (success ? " resolved " : " rejected ") + shown);
  }
}
