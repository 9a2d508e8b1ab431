// Device stand-in, not project code: keeps Robolectric's pass-through MediaCodec and adds
// createInputSurface, a Surface whose every posted frame is queued as one small key-frame access
// unit, so that it comes out of dequeueOutputBuffer. Like a device's encoder, it reports its output
// format only once it has had input, and refuses a second start before stop.
package com.aldavan.capacitor.recorder.stubs;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class ShadowStandInMediaCodec extends ShadowMediaCodec {
  @RealObject private MediaCodec codec;
  private volatile boolean hadInput;
  private boolean started;

  @Implementation
  @Override
  protected void native_start() {
    if (started) throw new IllegalStateException("start while executing");
    started = true;
    super.native_start();
  }

  @Implementation
  protected void native_stop() {
    // Robolectric's stop is skipped and hadInput stays set, so a restarted codec hands out output
    // before any new input.
    started = false;
  }

  @Implementation
  @Override
  protected void native_queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
    hadInput = true;
    super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags);
  }

  @Implementation
  @Override
  protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
    return hadInput ? super.native_dequeueOutputBuffer(info, timeoutUs) : MediaCodec.INFO_TRY_AGAIN_LATER;
  }

  @Implementation
  protected Surface createInputSurface() {
    return new InputSurface(codec);
  }

  private static final class InputSurface extends Surface {
    private final MediaCodec codec;
    private int frames;

    InputSurface(MediaCodec codec) {
      this.codec = codec;
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
      // This Canvas has no buffer behind it, so whatever is drawn is lost, while Android's
      // lockCanvas draws into the Surface's next buffer.
      return new Canvas();
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
      int index = codec.dequeueInputBuffer(0);
      // With every buffer held by the app the frame is dropped, as on a device.
      if (index < 0) return;
      // An IDR NAL header and a frame counter.
      byte[] accessUnit = {0, 0, 0, 1, 0x65, (byte) frames++};
      codec.getInputBuffer(index).put(accessUnit);
      codec.queueInputBuffer(index, 0, accessUnit.length, System.nanoTime() / 1000,
        MediaCodec.BUFFER_FLAG_KEY_FRAME);
    }
  }
}
