/*
 * Converts one YUV_420_888 preview frame into packed RGBA bytes with per-pixel arithmetic, for
 * Camera2Conductor to Base64 encode.
 */
package com.aldavan.capacitor.recorder;

import java.nio.ByteBuffer;

public abstract class YuvConverter {

  /**
   * Fills rgba with 4 bytes a pixel, alpha 255, from a YUV_420_888 image in BT.601 full range, as
   * Camera2 gives it. The Y plane has pixel stride 1. Both chroma planes are subsampled 2x2 and share
   * uvRowStride and uvPixelStride, which is 1 when planar and 2 when semi-planar. The buffers are
   * read by absolute index, so their positions stay as they are.
   */
  public static void yuv420ToRgba(
    ByteBuffer yBuffer,
    ByteBuffer uBuffer,
    ByteBuffer vBuffer,
    int width,
    int height,
    int yRowStride,
    int uvRowStride,
    int uvPixelStride,
    byte[] rgba
  ) {
    int out = 0;
    for (int row = 0; row < height; row++) {
      for (int col = 0; col < width; col++) {
        int y = yBuffer.get(row * yRowStride + col) & 0xff;
        // Both chroma planes use this index. For example, row 3, col 5, uvRowStride 640 and
        // uvPixelStride 2 give 1 * 640 + 2 * 2 = 644.
        int uvIndex = (row / 2) * uvRowStride + (col / 2) * uvPixelStride;
        int u = (uBuffer.get(uvIndex) & 0xff) - 128;
        int v = (vBuffer.get(uvIndex) & 0xff) - 128;
        // For example, Y 76, U 85 and V 255 give u -43 and v 127, so red 254, green 0 and blue 0
        // after rounding and clamping.
        rgba[out++] = clamp(y + 1.402f * v);
        rgba[out++] = clamp(y - 0.344136f * u - 0.714136f * v);
        rgba[out++] = clamp(y + 1.772f * u);
        rgba[out++] = (byte) 255;
      }
    }
  }

  /**
   * Values over 127 come out as negative bytes, which readers mask with 0xff.
   */
  private static byte clamp(float value) {
    return (byte) Math.max(0, Math.min(255, Math.round(value)));
  }
}
