/*
 * Adapts a plugin call into a one-argument Kotlin function that resolves each received string to
 * JavaScript as the data field.
 */
package com.aldavan.capacitor.recorder;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class PreviewFrameCallback extends Lambda implements Function1 {

  final PluginCall call;

  PreviewFrameCallback(PluginCall call) {
    super(1);
    this.call = call;
  }

  public final void emitData(final String data) {
    try {
      JSObject result = new JSObject();
      result.put("data", data);
      this.call.resolve(result);
    } catch (Exception e) {
      call.reject(e.getMessage(), e);
    }
  }

  @Override
  public Object invoke(Object data) {
    // The cast happens outside emitData's try, so a non-string argument throws here and does not
    // reject the call.
    this.emitData((String) data);
    return Unit.INSTANCE;
  }
}
