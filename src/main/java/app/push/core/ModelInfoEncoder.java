/*
 * Provides one shared encoder instance and, while the class loads, nests field descriptors for
 * name, version, source, uri, hash, modelType, size, hasLabelMap and isManifestModel under tags 1
 * to 9, then passes them to FieldDescriptors.register.
 */
package app.push.core;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

import util.FieldDescriptors;

public final class ModelInfoEncoder implements ObjectEncoder {
  /**
   * Field initializers and static blocks run in source order, so INSTANCE already exists when the
   * registration below runs.
   */
  public static final ModelInfoEncoder INSTANCE = new ModelInfoEncoder();

  static {
    // The tag 1 call is innermost and runs first, and register with tag 9 runs last.
    FieldDescriptors.register(9, FieldOption.DEFAULT,
        FieldDescriptors.withTag(8, FieldOption.DEFAULT,
            FieldDescriptors.withTag(7, FieldOption.DEFAULT,
                FieldDescriptors.withTag(6, FieldOption.DEFAULT,
                    FieldDescriptors.withTag(5, FieldOption.DEFAULT,
                        FieldDescriptors.withTag(4, FieldOption.DEFAULT,
                            FieldDescriptors.withTag(3, FieldOption.DEFAULT,
                                FieldDescriptors.withTag(2, FieldOption.DEFAULT,
                                    FieldDescriptors.withTag(1, FieldOption.DEFAULT, FieldDescriptor.builder("name"), "version"), "source"), "uri"), "hash"), "modelType"), "size"), "hasLabelMap"), "isManifestModel"));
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
