package com.aldavan.capacitor.recorder;

public final class R {
  private R() {}
}
