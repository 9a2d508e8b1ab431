/*
 * Asks AudioRecord, when invoked, for the smallest buffer size it accepts for 16-bit mono capture
 * at the stored sample rate.
 */
package com.aldavan.capacitor.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class MinBufferSizeFactory extends Lambda implements Function0 {

  final int sampleRate;

  MinBufferSizeFactory(int sampleRate) {
    super(0);
    this.sampleRate = sampleRate;
  }

  @Override
  public final Integer invoke() {
    // For unsupported parameters getMinBufferSize returns a negative error code, which is returned
    // unchanged.
    return AudioRecord.getMinBufferSize(
      this.sampleRate,
      AudioFormat.CHANNEL_IN_MONO,
      AudioFormat.ENCODING_PCM_16BIT
    );
  }
}
