package oracle.pg.common;

/**
 * Settings shared by the back ends. A back end extends this class with its
 * own settings; creating the back end's instance registers it, so that
 * getInstance here then returns it.
 *
 * No caller or comment of the code names a system property for the
 * super-verbose iterator output or for the wildcard default of index
 * look-ups, so both stay off here.
 */
public class ParametersBase {

  /**
   * The back end of this library, whose class initialization creates and
   * registers its instance.
   */
  static final String BACK_END_PARAMETERS = "oracle.pg.rdbms.Parameters";

  /**
   * The registered instance: the last one created.
   */
  private static volatile ParametersBase ms_parameters = null;

  protected ParametersBase() {
    ms_parameters = this;
  }

  /**
   * @return the back end's instance (initializing the back end's class if
   *         need be, so that a caller that asks here before the back end was
   *         used still gets its settings), otherwise an instance with the
   *         shared settings only
   */
  public static ParametersBase getInstance() {
    if (ms_parameters == null) {
      try {
        Class.forName(BACK_END_PARAMETERS, true, ParametersBase.class.getClassLoader());
      } catch (ClassNotFoundException cnfe) {
        // no back end: the shared settings only
      }
    }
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

  /**
   * @return the number of vertices a graph's vertex cache keeps; a back end
   *         decides
   */
  public long getVertexCacheSize() {
    return 4000;
  }

  /**
   * @return the number of edges a graph's edge cache keeps; a back end decides
   */
  public long getEdgeCacheSize() {
    return 4000;
  }

  /**
   * @return the buffer size, in bytes, of the piped streams of the loaders; a
   *         back end decides
   */
  public int getDefPipeSize() {
    return 2097152;
  }

  /**
   * @return whether the iterators add their detailed debug output; off
   */
  public boolean isSuperVerboseOn() {
    return false;
  }

  /**
   * @return whether index look-ups that are not told otherwise accept
   *         wildcards in the searched value; off
   */
  public boolean getUseWildcards() {
    return false;
  }
}
