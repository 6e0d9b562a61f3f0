/*
 * Collects the child tasks queued while one round of tasks runs. TaskRunner reads children
 * afterwards and runs them as the next round.
 */
package imagemed.taskd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IMScriptContext {

	private final Map<String, Integer> childIDs = new HashMap<String, Integer>();
	final List<String> children = new ArrayList<String>();

	public void setChildID(String name, int id) {
		childIDs.put(name, id);
	}

	/**
	 * Queues cmd, a task class name and its arguments, to run after the tasks already queued.
	 */
	public void createChildTask(String name, String cmd, String taskClass) {
		// A name that was never given to setChildID prints as id null.
		System.out.println("child task " + name + " [id " + childIDs.get(name) + ", " + taskClass + "]: " + cmd);
		children.add(cmd);
	}
}
