/*
 * Provides one shared encoder instance and, while the class loads, builds nested field descriptors
 * named durationMs, detectorOptions, eventType and errorCode under tags 1 to 4 and passes them to
 * FieldDescriptors.register.
 */
package app.push.core;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

import util.FieldDescriptors;

public final class DetectorEventEncoder implements ObjectEncoder {
  public static final DetectorEventEncoder INSTANCE;

  static {
    INSTANCE = new DetectorEventEncoder();
    // Arguments evaluate from the inside out, so the tag 1 call runs first and register with tag 4
    // runs last.
    FieldDescriptors.register(4, FieldOption.DEFAULT, FieldDescriptors.withTag(3, FieldOption.DEFAULT,
        FieldDescriptors.withTag(2, FieldOption.DEFAULT,
            FieldDescriptors.withTag(1, FieldOption.DEFAULT, FieldDescriptor.builder("durationMs"), "detectorOptions"), "eventType"), "errorCode"));
  }

  @Override
  public final void encode(Object obj, Object target) {
    if (obj == null) {
      ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext) target;
      throw null;
    }
    throw new ClassCastException();
  }
}
