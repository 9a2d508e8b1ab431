// Device stand-in, not project code: keeps Robolectric's ImageReader image (width, height, format)
// and adds its three YUV 4:2:0 planes, filled with one colour that a run can set (default mid-grey),
// planar (chroma pixel stride 1) or semi-planar (2, one interleaved block as most devices give).
package com.aldavan.capacitor.recorder.stubs;

import android.media.ImageReader;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "android.media.ImageReader$SurfaceImage")
public class ShadowStandInSurfaceImage extends ShadowImageReader.ShadowSurfaceImage {
  private static volatile int[] frame = {128, 128, 128, 1};

  @RealObject private Object image;

  /** Sets the colour of the frames to come, and the chroma pixel stride, 1 or 2. */
  public static void setFrame(int y, int u, int v, int chromaPixelStride) {
    frame = new int[] {y, u, v, chromaPixelStride};
  }

  @Implementation
  protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage)
    throws ClassNotFoundException {
    // numPlanes, the format and usage are ignored, so every image gets three YUV planes, even from
    // a JPEG reader, which on Android has one plane.
    int[] frame = ShadowStandInSurfaceImage.frame;
    ImageReader reader = ReflectionHelpers.getField(image, "this$0");
    int width = reader.getWidth();
    int height = reader.getHeight();
    int stride = frame[3];
    int chromaLength = width / 2 * stride * (height / 2);
    ByteBuffer u;
    ByteBuffer v;
    if (stride == 1) {
      u = ByteBuffer.wrap(filled(chromaLength, frame[1]));
      v = ByteBuffer.wrap(filled(chromaLength, frame[2]));
    } else {
      // One interleaved block: U at even bytes, and V's buffer starts one byte later.
      byte[] uv = new byte[chromaLength];
      for (int i = 0; i < chromaLength; i++) {
        uv[i] = (byte) frame[1 + i % 2];
      }
      u = ByteBuffer.wrap(uv, 0, chromaLength - 1).slice();
      v = ByteBuffer.wrap(uv, 1, chromaLength - 1).slice();
    }
    // Heap buffers: clearBuffer would hand a direct one to Android-only NioUtils.
    ByteBuffer[] buffers = {ByteBuffer.wrap(filled(width * height, frame[0])), u, v};
    Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
    Object planes = Array.newInstance(planeClass, 3);
    for (int i = 0; i < 3; i++) {
      Array.set(planes, i, ReflectionHelpers.callConstructor(planeClass,
        ClassParameter.from(image.getClass(), image),
        ClassParameter.from(int.class, i == 0 ? width : width / 2 * stride),
        ClassParameter.from(int.class, i == 0 ? 1 : stride),
        ClassParameter.from(ByteBuffer.class, buffers[i])));
    }
    return planes;
  }

  private static byte[] filled(int length, int value) {
    byte[] bytes = new byte[length];
    Arrays.fill(bytes, (byte) value);
    return bytes;
  }
}
