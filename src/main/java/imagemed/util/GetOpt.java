/*
 * Walks argv one option at a time against an option string in which a letter followed by ':' takes
 * a value.
 */
package imagemed.util;

public class GetOpt {

	private final String[] argv;
	private final String options;
	private int next = 0;
	private int error = 0;
	private String argument;

	public GetOpt(String[] argv, String options) {
		this.argv = argv;
		this.options = options;
	}

	public String getNextOption() {
		// Stops at the first word that is not exactly '-' plus one character.
		if (next >= argv.length || !argv[next].matches("-[^:]"))
			return null;
		String opt = argv[next++].substring(1);
		int i = options.indexOf(opt);
		argument = null;
		// Unknown letters, and a value-taking option at the end of argv, raise the error count,
		// which never resets.
		if (i < 0)
			error++;
		else if (options.startsWith(":", i + 1)) {
			if (next < argv.length)
				argument = argv[next++];
			else
				error++;
		}
		return opt;
	}

	public String getArgument() {
		return argument;
	}

	public int getError() {
		return error;
	}
}
