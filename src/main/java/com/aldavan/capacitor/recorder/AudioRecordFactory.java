/*
 * Builds an AudioRecord when invoked that reads 16-bit mono PCM from the microphone at the stored
 * sample rate.
 */
package com.aldavan.capacitor.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class AudioRecordFactory extends Lambda implements Function0 {

  final int sampleRate;
  final EncoderWrapper encoder;

  AudioRecordFactory(int sampleRate, EncoderWrapper encoder) {
    super(0);
    this.sampleRate = sampleRate;
    this.encoder = encoder;
  }

  @Override
  public final AudioRecord invoke() {
    // The buffer size is the encoder's doubled minimum buffer size, so invoking this also computes
    // that lazy value and the minimum it doubles.
    return new AudioRecord(
      MediaRecorder.AudioSource.MIC,
      this.sampleRate,
      AudioFormat.CHANNEL_IN_MONO,
      AudioFormat.ENCODING_PCM_16BIT,
      EncoderWrapper.doubledMinBufferSizeOf(this.encoder)
    );
  }
}
