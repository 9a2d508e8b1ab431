/*
 * Creates a MediaCodec encoder for the stored MIME type when invoked, as a zero-argument Kotlin
 * function that LazyKt.lazy can hold until first use.
 */
package com.aldavan.capacitor.recorder;

import android.media.MediaCodec;

import java.io.IOException;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class AudioEncoderFactory extends Lambda implements Function0 {

  final String mimeType;

  AudioEncoderFactory(String mimeType) {
    super(0);
    this.mimeType = mimeType;
  }

  @Override
  public final MediaCodec invoke() {
    try {
      return MediaCodec.createEncoderByType(this.mimeType);
    } catch (IOException e) {
      // createEncoderByType declares IOException, which invoke cannot declare; sneakyThrow
      // rethrows that same exception, so callers still receive the IOException.
      throw sneakyThrow(e);
    }
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
