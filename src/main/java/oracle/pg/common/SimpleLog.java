package oracle.pg.common;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A thin logger over java.util.logging. One logger per class, named after the
 * class. Levels map as follows: debug to FINE, info to INFO, warn to WARNING,
 * error and fatal to SEVERE.
 *
 * The two-argument forms append the second argument to the message text. A
 * Throwable as second argument is logged as the cause, with its stack trace.
 */
public class SimpleLog {

  private final Logger m_logger;

  private SimpleLog(Logger logger) {
    m_logger = logger;
  }

  /**
   * @param cls the class that logs
   * @return a logger named after the class
   */
  public static SimpleLog getLog(Class<?> cls) {
    return new SimpleLog(Logger.getLogger(cls.getName()));
  }

  public boolean isDebugEnabled() {
    return m_logger.isLoggable(Level.FINE);
  }

  public boolean isInfoEnabled() {
    return m_logger.isLoggable(Level.INFO);
  }

  public boolean isErrorEnabled() {
    return m_logger.isLoggable(Level.SEVERE);
  }

  public boolean isFatalEnabled() {
    return m_logger.isLoggable(Level.SEVERE);
  }

  public void debug(String msg) {
    log(Level.FINE, msg);
  }

  public void debug(String msg, Object arg) {
    log(Level.FINE, msg, arg);
  }

  public void info(String msg) {
    log(Level.INFO, msg);
  }

  public void info(String msg, Object arg) {
    log(Level.INFO, msg, arg);
  }

  public void warn(String msg) {
    log(Level.WARNING, msg);
  }

  public void warn(String msg, Object arg) {
    log(Level.WARNING, msg, arg);
  }

  public void error(String msg) {
    log(Level.SEVERE, msg);
  }

  public void error(String msg, Object arg) {
    log(Level.SEVERE, msg, arg);
  }

  public void fatal(String msg, Object arg) {
    log(Level.SEVERE, msg, arg);
  }

  private void log(Level level, String msg) {
    if (m_logger.isLoggable(level)) {
      m_logger.log(level, msg);
    }
  }

  /**
   * A Throwable becomes the cause of the record; any other argument is
   * appended to the message as its string form.
   */
  private void log(Level level, String msg, Object arg) {
    if (!m_logger.isLoggable(level)) {
      return;
    }
    if (arg instanceof Throwable) {
      m_logger.log(level, msg, (Throwable) arg);
    } else {
      m_logger.log(level, msg + String.valueOf(arg));
    }
  }
}
