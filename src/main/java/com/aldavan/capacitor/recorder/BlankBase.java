/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.aldavan.capacitor.recorder;

public abstract class BlankBase {
}
