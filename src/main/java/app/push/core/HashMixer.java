package app.push.core;

public abstract class HashMixer {
  // Scrambles the bits of a hash code (Murmur3 mixing constants).
  public static int mixHash(int i) {
    // The long products are cast back to int, so overflow wraps exactly as int multiplication
    // would.
    return (int) (Integer.rotateLeft((int) (i * -862048943L), 15) * 461845907L);
  }
}
