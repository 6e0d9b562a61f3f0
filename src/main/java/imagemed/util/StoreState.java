/*
 * Loads a study's state.rec from $STORE/<study> into Properties and answers lookups with defaults
 * given by the caller.
 */
package imagemed.util;

import imagemed.exception.IMException;
import imagemed.imsession.IMEnvBase;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * The state of one study, kept as key=value lines in $STORE/<study>/state.rec.
 */
public class StoreState {

	private final String study;
	private final Properties state = new Properties();

	public StoreState(String study) {
		this.study = study;
	}

	/**
	 * A missing file leaves the state empty, so every lookup returns its default; a read failure
	 * becomes an IMException with the cause. Until load runs, lookups also return their defaults.
	 */
	public void load() throws IMException {
		Path file = Paths.get(IMEnvBase.getEnv("STORE"), study, "state.rec");
		if (!Files.exists(file))
			return;
		try (Reader reader = Files.newBufferedReader(file)) {
			state.load(reader);
		} catch (IOException e) {
			throw new IMException("StoreState cannot read " + file, e);
		}
	}

	public String getAttribute(String name, String def) {
		return state.getProperty(name, def);
	}
}
