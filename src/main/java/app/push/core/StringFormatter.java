/*
 * Builds a message from a template and its arguments. Each argument is first turned into text in
 * place, with null shown as null and a throwing toString replaced by a marker, and the texts are
 * then spliced into the template.
 */
package app.push.core;

import java.util.logging.Level;
import java.util.logging.Logger;

import util.FieldDescriptors;

public abstract class StringFormatter {

  // Replaces each "%s" with the next argument; arguments left over are appended in brackets.
  public static String format(String template, Object... args) {
    // Overwrites the entries of args with their text, so a caller that passes its own array sees
    // that array changed.
    int i = 0;
    int length;
    while (true) {
      length = args.length;
      if (i >= length) {
        break;
      }
      Object obj = args[i];
      Object text;
      if (obj == null) {
        text = "null";
      } else {
        try {
          text = obj.toString();
        } catch (Exception e) {
          String identity = FieldDescriptors.concat(obj.getClass().getName(), "@", Integer.toHexString(System.identityHashCode(obj)));
          Logger.getLogger("com.google.common.base.Strings").logp(Level.WARNING, "com.google.common.base.Strings", "lenientToString", "Exception during lenientFormat for ".concat(identity), e);
          // A failing toString yields text such as <a.Foo@1f threw
          // java.lang.IllegalStateException>, and the exception is logged as a warning.
          text = "<" + identity + " threw " + e.getClass().getName() + ">";
        }
      }
      args[i] = text;
      i++;
    }
    int templateLength = template.length();
    StringBuilder sb = new StringBuilder(templateLength + (length * 16));
    int start = 0;
    int argIndex = 0;
    // For format("a%sb%s", 1, 2, 3), this copies a1 and then b2, finds no further %s, appends the
    // empty tail and then [3], giving a1b2 [3]; with too few arguments, any leftover %s stays in
    // the text.
    while (argIndex < args.length) {
      int placeholder = template.indexOf("%s", start);
      if (placeholder == -1) {
        break;
      }
      sb.append(template, start, placeholder);
      sb.append(args[argIndex]);
      start = 2 + placeholder;
      argIndex++;
    }
    sb.append(template, start, template.length());
    if (argIndex < args.length) {
      sb.append(" [");
      sb.append(args[argIndex]);
      for (int rest = argIndex + 1; rest < args.length; rest++) {
        sb.append(", ");
        sb.append(args[rest]);
      }
      sb.append(']');
    }
    return sb.toString();
  }
}
