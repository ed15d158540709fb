/*
 * Reads Build.VERSION.SDK_INT once, when the class initialises, into a boxed static field.
 */
package app.core;

import android.os.Build;

public abstract class SdkVersion {
    /** The device's SDK level. */
    public static final Integer sdkInt = Build.VERSION.SDK_INT;
}
