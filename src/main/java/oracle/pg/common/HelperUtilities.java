package oracle.pg.common;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Helpers for running tasks in parallel.
 */
public class HelperUtilities {

  static SimpleLog ms_log = SimpleLog.getLog(HelperUtilities.class);

  /**
   * Waits for the submitted tasks in list order and adds up their results
   * (a null result counts as 0). If a task fails, the tasks not yet done are
   * cancelled and the failure of that task is thrown: its exception as it
   * is, or an Error as it is. The executor is shut down in every case.
   *
   * @param executor the executor the tasks were submitted to
   * @param tasks the futures of the submitted tasks
   * @return the sum of the task results, e.g. the number of items loaded
   */
  public static long executeTasks(ThreadPoolExecutor executor, List<Future<Long>> tasks) throws Exception {
    long lTotal = 0;
    try {
      for (Future<Long> task : tasks) {
        Long lResult;
        try {
          lResult = task.get();
        } catch (ExecutionException ee) {
          for (Future<Long> other : tasks) {
            other.cancel(true);
          }
          Throwable cause = (ee.getCause() == null) ? ee : ee.getCause();
          if (ms_log.isDebugEnabled()) {
            ms_log.debug("executeTasks: task failed ", cause);
          }
          if (cause instanceof Error) {
            throw (Error) cause;
          }
          throw (Exception) cause;
        }
        if (lResult != null) {
          lTotal += lResult.longValue();
        }
      }
    } finally {
      executor.shutdown();
    }
    return lTotal;
  }
}
