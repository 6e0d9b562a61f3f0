/*
 * Each round builds a fresh queue and context from its commands, runs the queue in order, and then
 * takes that context's children as the next round's commands. The loop stops when a round queues
 * none. Because every round has its own context, the list being iterated is never appended to.
 */
package imagemed.taskd;

import imagemed.util.DrWatson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the task daemon: reads task commands from standard input, one a line (a task class
 * name, then its arguments, double quotes grouping one argument), queues them, collapsing duplicates,
 * then runs each queued task once, and after them the child tasks that they queue.
 */
public class TaskRunner {

	private static class Task {
		IMScript script;
		String[] argv;
		Properties args = new Properties();
	}

	public static void main(String[] argv) throws Exception {
		List<String> cmds = new BufferedReader(new InputStreamReader(System.in)).lines().toList();
		while (!cmds.isEmpty()) {
			IMScriptContext context = new IMScriptContext();
			List<Task> queue = new ArrayList<Task>();
			for (String cmd : cmds)
				enqueue(queue, cmd);
			for (Task task : queue)
				run(task, context);
			cmds = context.children;
		}
	}

	private static void enqueue(List<Task> queue, String cmd) throws ReflectiveOperationException {
		List<String> words = new ArrayList<String>();
		// Each match is either a double-quoted run, kept without its quotes, or a run of non-space
		// characters. For example, -f "a.dcm;b.dcm" gives -f and a.dcm;b.dcm. Blank lines are
		// skipped.
		Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(cmd);
		while (m.find())
			words.add(m.group(1) != null ? m.group(1) : m.group(2));
		if (words.isEmpty())
			return;
		Task task = new Task();
		// The first word must name an IMScript class with an accessible no-argument constructor;
		// otherwise the exception ends main.
		task.script = (IMScript) Class.forName(words.get(0)).getDeclaredConstructor().newInstance();
		task.argv = words.subList(1, words.size()).toArray(new String[0]);
		if (!task.script.parseArguments(task.argv, task.args)) {
			System.out.println("refused: " + cmd);
			return;
		}
		// The new task merges into the first queued task of the same class whose duplicate ID is
		// equal and whose collapse is accepted. That queued task keeps its place and is reparsed
		// from the merged arguments. A null collapse moves on to the next candidate, and if none
		// accepts, the task is queued on its own.
		if (task.script instanceof Collapsible collapsible) {
			TaskDuplicate id = collapsible.getDuplicateID(task.args);
			for (Task queued : queue) {
				if (queued.script.getClass() != task.script.getClass()
						|| !id.equals(collapsible.getDuplicateID(queued.args)))
					continue;
				String[] collapsed = collapsible.getCollapsedArguments(queued.argv, task.argv);
				if (collapsed != null) {
					queued.argv = collapsed;
					queued.args = new Properties();
					queued.script.parseArguments(collapsed, queued.args);
					return;
				}
			}
		}
		queue.add(task);
	}

	private static void run(Task task, IMScriptContext context) {
		IMScript script = task.script;
		Properties args = task.args;
		System.out.println(script.toPrintString(args) + " | " + script.getDisplayName(args) + " | "
				+ script.getProperty("1PST", args) + " | " + script.getProperty("1PPE", args) + " | "
				+ script.getResources(args));
		int returnCode;
		try {
			// retry is always 0 here, and any exception becomes return code -1.
			returnCode = script.runCommand(args, 0, context);
		} catch (Exception e) {
			e.printStackTrace();
			returnCode = -1;
		}
		System.out.println("return code " + returnCode);
		DrWatson watson = script.getWatsonMessage(args, 0, returnCode);
		if (watson != null)
			System.out.println(watson);
		script.cleanup(args);
	}
}
