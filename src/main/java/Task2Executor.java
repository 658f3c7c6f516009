/*
 * Implements Task2Inf by only logging each data key handed to doTask.
 */
import com.bs.mpsp.common.Task2Inf;
import com.bs.utils.UtilLog;

/** 缺省的任务执行者: Task1Queue.main和Task2Queue.main按类名加载 */
public class Task2Executor implements Task2Inf {
	private static UtilLog _log = new UtilLog("Task2Executor");

	public void doTask(Object dataKey) throws Exception {
		// String concatenation renders a null key as "null" instead of throwing.
		_log.info("doTask(" + dataKey + ")");
	}
}
