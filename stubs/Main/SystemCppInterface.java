// STAND-IN: the licence and installation library of the Windows installation (a native library)
// is not part of these files. This replacement always refuses: no installation, a trial that has
// run out, every password refused, and nothing is stored. It must never let a start get past the
// licence check in AppStart.
package Main;

public class SystemCppInterface {

  /** No installation here: no memory setting. */
  public int GetJavaMemory(byte[] app) { return 0; }

  public void Touch(byte[] app) {}

  /** A trial version (2). */
  public int GetVersion(byte[] app) { return 2; }

  /** The trial has run out (more than 60 days). */
  public int GetDays(byte[] app) { return 61; }

  /** Every password is refused (non-zero). */
  public int CheckPassword(byte[] app, byte[] password) { return 1; }

  public void SetVersion(byte[] app, int version) {}

  public void SetThisDay(byte[] app) {}
}
