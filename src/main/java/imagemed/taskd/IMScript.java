/*
 * Base class for runnable tasks. TaskRunner calls parseArguments to fill the arguments or refuse
 * the command, then the describing hooks, then runCommand for a return code, then
 * getWatsonMessage, and finally cleanup. The defaults here report no alert, no properties and no
 * resources.
 */
package imagemed.taskd;

import imagemed.util.DrWatson;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public abstract class IMScript {

	protected abstract boolean parseArguments(String[] argv, Properties prpArgs);

	protected abstract int runCommand(Properties prpArgs, int retry, IMScriptContext context);

	protected void cleanup(Properties args) {
	}

	protected String toPrintString(Properties args) {
		return getClass().getName() + " " + args;
	}

	protected DrWatson getWatsonMessage(Properties args, int retry, int returnCode) {
		return null;
	}

	protected String getDisplayName(Properties args) {
		return getClass().getSimpleName();
	}

	protected String getProperty(String property, Properties args) {
		return null;
	}

	protected List<String> getResources(Properties args) {
		return new ArrayList<String>();
	}
}
