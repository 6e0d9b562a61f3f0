/*
 * Lets TaskRunner merge a new task into a queued one of the same class.
 */
package imagemed.taskd;

import java.util.Properties;

public interface Collapsible {

	TaskDuplicate getDuplicateID(Properties args);

	String[] getCollapsedArguments(String[] argRemains, String[] argDies);
}
