/*
 * Creates an ImageWriter for a Surface through ImageWriterApi on API 23 or newer, and on older
 * devices throws a RuntimeException naming the current API level.
 */
package app.push.core;

import android.media.ImageWriter;
import android.os.Build;
import android.view.Surface;

import camera.ImageWriterApi;

public abstract class ImageWriterCompat {
  public static ImageWriter newInstance(int i, Surface surface) {
    if (Build.VERSION.SDK_INT >= 23) {
      return ImageWriterApi.newInstance(i, surface);
    }
    throw new RuntimeException("Unable to call newInstance(Surface, int) on API " + Build.VERSION.SDK_INT + ". Version 23 or higher required.");
  }
}
