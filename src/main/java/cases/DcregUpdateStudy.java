/*
 * Recomputes one study's summary row from its image rows and then marks those images clean, run as
 * a task through the IMScript hooks. The runner calls parseArguments to turn "-s <study>" into the
 * study property, then runCommand, which calls updateStudy and maps its outcome to a return code.
 * updateStudy uses the process-wide connection from IMEnv.getDB and reads the table names from the
 * IMAGETBL and STUDYTBL environment variables.
 */
package cases;

import imagemed.dicom.RegisterDicomFile;
import imagemed.dicom.RegisterException;
import imagemed.imsession.IMEnv;
import imagemed.imsession.IMEnvBase;
import imagemed.taskd.IMScript;
import imagemed.taskd.IMScriptContext;
import imagemed.util.GetOpt;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

public class DcregUpdateStudy extends IMScript {

	/**
	 * Sets the study row from its registered images: the lowest SOPIUID with that image's patient
	 * columns, and their count. Clears the images' DIRTY flag.
	 */
	public static void updateStudy(String study) throws RegisterException {
		String imageTbl = IMEnvBase.getEnv("IMAGETBL");
		try {
			Connection db = IMEnv.getDB();
			try (PreparedStatement selectPS = db.prepareStatement("SELECT SOPIUID, PATID, PATNAME, STYDATE, "
					+ "(SELECT COUNT(*) FROM " + imageTbl + " WHERE STYIUID=?) FROM " + imageTbl
					+ " WHERE STYIUID=? ORDER BY SOPIUID LIMIT 1");
					PreparedStatement studyPS = db.prepareStatement("UPDATE " + IMEnvBase.getEnv("STUDYTBL")
							+ " SET MINSOPIUID=?, PATID=?, PATNAME=?, STYDATE=?, NOOFIMAGES=? WHERE STYIUID=?");
					PreparedStatement dirtyPS = db.prepareStatement("UPDATE " + imageTbl
							+ " SET DIRTY=0 WHERE STYIUID=?")) {
				selectPS.setString(1, study);
				selectPS.setString(2, study);
				ResultSet rs = selectPS.executeQuery();
				// A study with no image rows leaves the study row and the DIRTY flags untouched.
				if (!rs.next())
					throw new RegisterException("no registered image in study " + study);
				// Columns 1 to 5 map in order to MINSOPIUID, PATID, PATNAME, STYDATE and
				// NOOFIMAGES, and the count is bound as a string too.
				for (int i = 1; i <= 5; i++)
					studyPS.setString(i, rs.getString(i));
				studyPS.setString(6, study);
				studyPS.executeUpdate();
				// Images are marked clean only after the study update has run without an
				// SQLException.
				dirtyPS.setString(1, study);
				dirtyPS.executeUpdate();
			}
		} catch (SQLException e) {
			// SQL failures leave as a RegisterException carrying only the message, so runCommand
			// has one failure type to handle.
			throw new RegisterException("SQLException " + e.getMessage());
		}
	}

	protected boolean parseArguments(String[] argv, Properties prpArgs) {
		GetOpt go = new GetOpt(argv, "s:");
		String opt = null;
		while (null != (opt = go.getNextOption())) {
			// Any option other than -s, or a trailing -s with no value, refuses the command. A
			// repeated -s overwrites the earlier study.
			if (!"s".equals(opt) || 0 != go.getError())
				return false;
			prpArgs.setProperty("study", go.getArgument());
		}
		return true;
	}

	protected int runCommand(Properties prpArgs, int retry, IMScriptContext context) {
		try {
			// Returns 0 on success and 1 after any RegisterException, which is logged at level 7.
			// Other exceptions leave runCommand.
			updateStudy(prpArgs.getProperty("study"));
			return 0;
		} catch (RegisterException e) {
			RegisterDicomFile.m_genLogger.syslog(7, "DcregUpdateStudy RegisterException " + e.getMessage());
			return 1;
		}
	}
}
