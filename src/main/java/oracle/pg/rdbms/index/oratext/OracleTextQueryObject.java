package oracle.pg.rdbms.index.oratext;

/**
 * A full-text query for an Oracle Text auto index: the text given to CONTAINS, the property key
 * it applies to, an optional datatype class of the value, which side of zero the score must lie
 * on, and the order of the results by score.
 */
public class OracleTextQueryObject
{
  /**
   * POSITIVE selects elements whose score is above zero, NEGATIVE below zero.
   */
  public enum ScoreRange
  {
    POSITIVE, NEGATIVE
  }

  /**
   * Order of the results by score. A null direction adds no direction, so the database's default
   * (ascending) applies.
   */
  public enum Direction
  {
    ASC, DESC
  }

  private String m_szKey;
  private String m_szQueryBody;
  private Class m_datatypeClass;
  private ScoreRange m_scoreRange;
  private Direction m_orderByDirection;

  /**
   * @param key              property key, bound as K
   * @param queryBody        text given to CONTAINS
   * @param datatypeClass    datatype class of the value, or null for any
   * @param scoreRange
   * @param orderByDirection
   */
  public OracleTextQueryObject(String key, String queryBody, Class datatypeClass,
                               ScoreRange scoreRange, Direction orderByDirection)
  {
    m_szKey = key;
    m_szQueryBody = queryBody;
    m_datatypeClass = datatypeClass;
    m_scoreRange = scoreRange;
    m_orderByDirection = orderByDirection;
  }

  public String getKey()
  {
    return m_szKey;
  }

  public String getQueryBody()
  {
    return m_szQueryBody;
  }

  public Class getDatatypeClass()
  {
    return m_datatypeClass;
  }

  /**
   * The SCORE label. It is always 1, the label the queries give to CONTAINS.
   */
  public int getScore()
  {
    return 1;
  }

  public ScoreRange getScoreRange()
  {
    return m_scoreRange;
  }

  public Direction getOrderByDirection()
  {
    return m_orderByDirection;
  }
}
