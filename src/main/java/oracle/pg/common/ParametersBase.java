package oracle.pg.common;

/**
 * Settings shared by the back ends, read from system properties when the
 * class is initialized:
 *
 * - oracle.pg.superVerbose: "true" (any case) turns on the detailed debug
 *   output of the iterators; off by default.
 * - oracle.pg.useWildcards: "true" (any case) lets index look-ups that are
 *   not told otherwise accept wildcards in the searched value; off by
 *   default.
 *
 * A back end extends this class with its own settings. Creating the back
 * end's instance registers it, so that getInstance here then returns it.
 */
public class ParametersBase {

  static boolean ms_bSuperVerbose = "true".equalsIgnoreCase(System.getProperty("oracle.pg.superVerbose"));

  static boolean ms_bUseWildcards = "true".equalsIgnoreCase(System.getProperty("oracle.pg.useWildcards"));

  /**
   * The registered instance: the last one created.
   */
  private static volatile ParametersBase ms_parameters = null;

  protected ParametersBase() {
    ms_parameters = this;
  }

  /**
   * @return the back end's instance if one was created, otherwise an
   *         instance with the shared settings only
   */
  public static ParametersBase getInstance() {
    ParametersBase pb = ms_parameters;
    if (pb == null) {
      pb = new ParametersBase();
    }
    return pb;
  }

  /**
   * @return whether progress is reported; a back end decides, off here
   */
  public boolean showProgress() {
    return false;
  }

  public boolean isSuperVerboseOn() {
    return ms_bSuperVerbose;
  }

  public boolean getUseWildcards() {
    return ms_bUseWildcards;
  }
}
