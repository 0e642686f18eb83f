package oracle.pg.common.exceptions;

import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.messages.Message;

/**
 * Thrown when an operation needs a feature that the database version in use
 * does not offer. Unchecked, like the other property graph exceptions.
 */
public class FeatureNotSupportedException extends OraclePropertyGraphException {

  private static final long serialVersionUID = 1L;

  /**
   * @param szFeature the operation or feature asked for
   * @param elemClass the element type it was asked for (vertices or edges)
   * @param iDbVersion the major version of the database
   */
  public FeatureNotSupportedException(String szFeature, Class<?> elemClass, int iDbVersion) {
    super(new Message("ERR_FEATURE_NOT_SUPPORTED", szFeature,
                      (elemClass == null) ? null : elemClass.getSimpleName(),
                      Integer.toString(iDbVersion)).toString());
  }
}
