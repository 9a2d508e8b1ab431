/*
 * Checks YuvConverter.yuv420ToRgba on one 4x4 frame with planar and then semi-planar chroma; both
 * tests share LUMA and convert, so only the U and V buffers and strides differ, and both must give
 * expected().
 */
package com.aldavan.capacitor.recorder;

import static org.junit.Assert.assertArrayEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

/**
 * A 4x4 image in 2x2 blocks, red and blue crosswise, with padded rows (P), so that swapped chroma
 * planes, a wrong stride or a wrong subsampling give other pixels.
 */
public class YuvConverterTest {
  private static final byte P = 99;
  private static final byte[] LUMA = {
    76, 76, 29, 29, P, P,
    76, 76, 29, 29, P, P,
    29, 29, 76, 76, P, P,
    29, 29, 76, 76, P, P,
  };
  private static final int[] RED = {254, 0, 0, 255};
  private static final int[] BLUE = {0, 0, 254, 255};

  private static byte[] expected() {
    byte[] rgba = new byte[4 * 4 * 4];
    for (int i = 0; i < 16; i++) {
      // Row i / 4 and column i % 4 in the same half give red: i = 10 is red, i = 2 blue.
      int[] colour = (i / 4 < 2) == (i % 4 < 2) ? RED : BLUE;
      for (int c = 0; c < 4; c++) {
        rgba[i * 4 + c] = (byte) colour[c];
      }
    }
    return rgba;
  }

  private static byte[] convert(ByteBuffer u, ByteBuffer v, int uvRowStride, int uvPixelStride) {
    byte[] rgba = new byte[4 * 4 * 4];
    YuvConverter.yuv420ToRgba(ByteBuffer.wrap(LUMA), u, v, 4, 4, 6, uvRowStride, uvPixelStride, rgba);
    return rgba;
  }

  @Test
  public void planar() {
    // Row stride 3 puts block (0, 0) at U 85, V 255, red like its luma, and block (0, 1) at U 255,
    // V 107, blue.
    ByteBuffer u = ByteBuffer.wrap(new byte[] {85, (byte) 255, P, (byte) 255, 85, P});
    ByteBuffer v = ByteBuffer.wrap(new byte[] {(byte) 255, 107, P, 107, (byte) 255, P});
    assertArrayEquals(expected(), convert(u, v, 3, 1));
  }

  @Test
  public void semiPlanar() {
    byte[] uv = {
      85, (byte) 255, (byte) 255, 107, P, P,
      (byte) 255, 107, 85, (byte) 255, P, P,
    };
    // U reads bytes 0, 2, 6, 8 and V bytes 1, 3, 7, 9, the same pairs as the planar test.
    ByteBuffer u = ByteBuffer.wrap(uv, 0, uv.length - 1).slice();
    ByteBuffer v = ByteBuffer.wrap(uv, 1, uv.length - 1).slice();
    assertArrayEquals(expected(), convert(u, v, 6, 2));
  }
}
