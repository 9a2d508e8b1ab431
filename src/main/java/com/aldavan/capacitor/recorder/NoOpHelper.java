/*
 * Provides a static method whose body does nothing when called.
 */
package com.aldavan.capacitor.recorder;

public abstract class NoOpHelper {

  public static void noOp() {
    // no op
  }
}
