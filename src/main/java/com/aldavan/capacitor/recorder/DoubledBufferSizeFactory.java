/*
 * Computes bytes per second of 16-bit mono PCM as sample rate times one channel times two bytes,
 * so 44100 Hz gives 88200.
 */
package com.aldavan.capacitor.recorder;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class DoubledBufferSizeFactory extends Lambda implements Function0 {

  final int sampleRate;

  DoubledBufferSizeFactory(int sampleRate) {
    super(0);
    this.sampleRate = sampleRate;
  }

  @Override
  public final Integer invoke() {
    return this.sampleRate * 1 * 2;
  }
}
