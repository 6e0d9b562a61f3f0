/*
 * Registers a batch of DICOM image files from one study in the database, run as a scheduled script
 * task. Command-line options become properties. runCommand then parses every listed file in one
 * pass, makes sure a study row exists, inserts one image row per file and records reference
 * counts. Finally it updates the study summary in place, or schedules a delayed follow-up task if
 * that fails. The semicolon-separated file list ties the other methods together:
 * getCollapsedArguments joins the lists of two queued tasks, cleanup removes the per-file
 * references, and the reporting methods build labels, resources and alerts from the same
 * properties.
 */
package cases;

import imagemed.dicom.DicomParser;
import imagemed.dicom.RegisterDicomFile;
import imagemed.dicom.RegisterException;
import imagemed.exception.IMException;
import imagemed.imsession.IMEnv;
import imagemed.imsession.IMEnvBase;
import imagemed.taskd.Collapsible;
import imagemed.taskd.IMScript;
import imagemed.taskd.IMScriptContext;
import imagemed.taskd.TaskDuplicate;
import imagemed.util.DrWatson;
import imagemed.util.GetOpt;
import imagemed.util.Helper;
import imagemed.util.ReferenceCounter;
import imagemed.util.StoreState;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class DcregImages extends IMScript implements Collapsible {

	/**
	 * Compared with SQLException.getErrorCode when the study row is inserted; this MySQL
	 * duplicate-key code is tolerated, and any other code is rethrown.
	 */
	static final int ER_DUP_ENTRY = 1062;

	/**
	 * Assigns fixed child numbers for two child names on the context; runCommand calls this before
	 * doing any work.
	 */
	static void setChildIDs(IMScriptContext context) {
		context.setChildID("STUDY_SYNCHRONIZER", 1);
		context.setChildID("DCREGIMGS", 2);
	}

	/**
	 * Maps options to properties. For example, "-s X -f a;b -r" gives study=X, file=a;b and
	 * reindex=true. In the option string, r and o take no argument. A null argv, an unknown option
	 * or any throwable makes the result false.
	 */
	protected boolean parseArguments(String[] argv, Properties prpArgs) {
		if (argv == null)
			return false;
		boolean bReturn = true;
		try {
			// study <*> hostid <*>
			GetOpt go = new GetOpt(argv, "s:f:H:rou:");
			String opt = null;
			while (null != (opt = go.getNextOption())) {
				if ("s".equals(opt)) {
					prpArgs.setProperty("study", go.getArgument());
				} else if ("f".equals(opt)) {
					prpArgs.setProperty("file", go.getArgument());
				} else if ("H".equals(opt)) {
					prpArgs.setProperty("hostid", go.getArgument());
				} else if ("u".equals(opt)) {
					prpArgs.setProperty("user", go.getArgument());
				} else if ("r".equals(opt)) {
					prpArgs.setProperty("reindex", "true");
				} else if ("o".equals(opt)) {
					prpArgs.setProperty("isFromObsolete", "true");
				} else
					bReturn = false;
			}
			// A nonzero GetOpt error also fails the parse, even when every option seen was
			// recognised.
			if (0 != go.getError())
				bReturn = false;
		} catch (Throwable th) {
			bReturn = false;
		}
		return bReturn;
	}

	// DEBUG->
		private class BenchTimer {
			public BenchTimer() {
				benchTime(0);
			}

			public long times[] = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
					-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
					-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
					-1, -1 };
			long lastTime = 0;
			public int benches = 0;

			/**
			 * benches keeps the highest index used, so getNumbers prints slots 0 to benches.
			 * Calling checkpoint 1 and then 2 leaves the gap between them in times[2].
			 */
			public void benchTime(int n) {
				if (n > benches) benches = n;
				long currentTime = System.nanoTime();
				times[n] = currentTime - lastTime;
				lastTime = currentTime;
			}

			/**
			 * Stores an absolute clock reading and leaves lastTime unchanged, so the next
			 * benchTime still measures from the previous benchTime.
			 */
			public void storeTime(int n) {
				if (n > benches) benches = n;
				times[n] = System.nanoTime();
			}

			public String getNumbers() {
				StringBuffer ben = new StringBuffer();
				for (int i=0; i < (benches + 1); i++) {
					ben.append(""+times[i]+"; ");
				}
				return ben.toString();
			}
		}
	// DEBUG-<

	protected int runCommand(Properties prpArgs, int retry, IMScriptContext context) {

		Helper.INFOLOG("DcregImages started\n");
		BenchTimer bt = new BenchTimer();
		int returnCode = 0;
		String parStudy = prpArgs.getProperty("study");
		String parFiles = prpArgs.getProperty("file");
		String parHostId = prpArgs.getProperty("hostid");
		String parUser = prpArgs.getProperty("user");
		boolean isReindex = "true".equals(prpArgs.getProperty("reindex", "false"));
		// only set if the option -o
		boolean isFromObsolete = "true".equals(prpArgs.getProperty("isFromObsolete", "false"));
		// Without a study and a file list nothing is registered. A failed registration below
		// returns 1, so the task is retried.
		if (parStudy == null || parFiles == null) {
			return -3; // study and file are required
		}

		setChildIDs(context);
		// The server-wide default mode comes from CONF/self.rec, and the study's stored state can
		// override it. If the state fails to load, the error is only printed and the default
		// applies.
		String serverProcessMode = IMEnv.getConfigProperty(
				IMEnvBase.getEnv("CONF") + "/self.rec", "ProcessMode", "Process");

		StoreState storestate = new StoreState(parStudy);
		try {
			storestate.load();
		} catch (IMException e1) {
			e1.printStackTrace();
		}
		String processMode = storestate.getAttribute("ProcessMode", serverProcessMode);

		// "Process" turns on full parsing, and "Deleted" stops any references being created. Any
		// other mode does neither.
		boolean isProcess = "Process".equals(processMode);
		boolean isDeleted = "Deleted".equals(processMode);

		// For example, "a.dcm;b.dcm" gives two names. split always returns at least one element,
		// so fileNames[0] below exists.
		String[] fileNames = parFiles.split(";");
		Connection db;
		PreparedStatement insertPS;
		try {
			db = IMEnv.getDB();
			// Prepared once and reused for every file's row; the try-with-resources below closes
			// it.
			insertPS = db.prepareStatement(DicomParser.imageInsertQuery);
		} catch (SQLException e1) {
			RegisterDicomFile.m_genLogger.syslog(7,
					"DcregImages SQLException preparing statement "
							+ e1.getMessage());
			e1.printStackTrace();
			return -3;
		}
		int nFiles = fileNames.length;
		Helper.INFOLOG("DcregImages BEGIN images: "+nFiles);
		
		bt.benchTime(1);
		RegisterDicomFile.m_genLogger.syslog(7,
				"DcregImages 1 herelo start on "+nFiles+" files");
		
		DicomParser parser = new DicomParser(parStudy, fileNames[0]);
		try (insertPS) {
			// values is a flat array with tagsPerFile entries per file, in file order: tag i of
			// file k is at k*tagsPerFile+i.
			String[] values = parser.parseImages(fileNames, isProcess, "dcreg");

			bt.benchTime(2);
			RegisterDicomFile.m_genLogger.syslog(7,
					"DcregImages 2 herelo stop");
			if (!isDeleted) {
				ReferenceCounter.createReference("STUDYDB", parStudy, "database");
			}
			bt.benchTime(3);
			RegisterDicomFile.m_genLogger.syslog(7,
					"DcregImages 3");
			
			boolean bNewStudy = false;
			// Inserts the study with a placeholder MINSOPIUID. If the row already exists, the
			// duplicate-key error is swallowed and bNewStudy stays false.
			String strStyInsertQuery = "INSERT INTO "
					+ IMEnvBase.getEnv("STUDYTBL") + " (STYIUID, MINSOPIUID) "
					+ "VALUES (?,'ZZZZZZZZZ')";
			try {
				try (PreparedStatement ps = db
						.prepareStatement(strStyInsertQuery)) {
					ps.setString(1, parStudy);
					bNewStudy = (1 == ps.executeUpdate());
				}
			} catch (SQLException sqlEx) {
				int nSqlErrorCode = sqlEx.getErrorCode();
				// a duplicate study entry is tolerated
				if (nSqlErrorCode != ER_DUP_ENTRY) {
					throw sqlEx;
				}
			}
			bt.benchTime(4);
			RegisterDicomFile.m_genLogger.syslog(7,
					"DcregImages 4");
			
			int tagsPerFile = DicomParser.getNumTags();
			for (int cFile = 0; cFile < fileNames.length; cFile++) {
				// An index below zero means that column is absent, so each override applies only
				// when the column exists. With 20 tags per file and idx_SIZE 5, the third file's
				// size goes to slot 45.
				if (DicomParser.idx_FNAME > -1) {
					values[cFile * tagsPerFile + DicomParser.idx_FNAME] = fileNames[cFile];
				}
				if (DicomParser.idx_DIRTY > -1) {
					values[cFile * tagsPerFile + DicomParser.idx_DIRTY] = "1";
				}
				if (DicomParser.idx_SIZE > -1) {
					// The study directory prefix is joined directly to the file name. An
					// IOException here ends the loop after earlier files' inserts have already
					// run.
					String fname = parser.getStudyDirectory() + fileNames[cFile];
					long fileSize = Files.size(Paths.get(fname));
					values[cFile * tagsPerFile + DicomParser.idx_SIZE] = String
							.valueOf(fileSize);
				}
				// A missing frame count is stored as "1".
				if (DicomParser.idx_NOOFFRAMES > -1 && values[cFile * tagsPerFile + DicomParser.idx_NOOFFRAMES].isEmpty()) {
					values[cFile * tagsPerFile + DicomParser.idx_NOOFFRAMES] = "1";
				}
				// JDBC parameters are 1-based, hence i + 1.
				for (int i = 0; i < tagsPerFile; i++)
					insertPS.setString(i + 1, values[cFile * tagsPerFile
							+ i]);
				insertPS.executeUpdate();
				// Adds one OBJECTFILE reference per file, keyed study/file; cleanup removes
				// references under the same key.
				if (!isDeleted) {
					ReferenceCounter.createReference(
							"OBJECTFILE", parStudy + "/" + fileNames[cFile],
							"database");
				}
			}
			bt.benchTime(5);
			RegisterDicomFile.m_genLogger.syslog(7,
					"DcregImages 5");
			
		} catch (UnsupportedOperationException e) {
			RegisterDicomFile.m_genLogger.syslog(7,
					"DcregImages UnsupportedOperationException");
			e.printStackTrace();
			returnCode = 1;
		} catch (IOException e) {
			RegisterDicomFile.m_genLogger.syslog(7,
					"DcregImages IOException");
			e.printStackTrace();
			returnCode = 1;
		} catch (InterruptedException e) {
			RegisterDicomFile.m_genLogger.syslog(7,
					"DcregImages InterruptedException");
			e.printStackTrace();
			returnCode = 1;
		} catch (SQLException e) {
			RegisterDicomFile.m_genLogger.syslog(7,
					"DcregImages SQLException" + e.getMessage());
			e.printStackTrace();
			returnCode = 1;
		}
		
		// Runs even when image registration above failed, since those exceptions are caught.
		// If the in-place update throws, a delayed DcregUpdateStudy child task is scheduled
		// instead.
		try {
			Helper.DEBUG("DcregImages calling DcregUpdateStudy.updateStudy in-place");
			DcregUpdateStudy.updateStudy(parStudy);
		} catch (RegisterException e) {
			RegisterDicomFile.m_genLogger.syslog(7,
					"DcregImages updateStudy RegisterException "
							+ e.getMessage());
			RegisterDicomFile.m_genLogger.syslog(7,
					"DcregImages updateStudy scheduling DcregUpdatestudy instead");
			// Both catch branches schedule the same command. For study 1.2.3 it is
			// cases.DcregUpdateStudy -s "1.2.3".
			String cmd = "cases.DcregUpdateStudy"
					+ " -s \"" + parStudy + "\"";
			context.createChildTask("DCREGUPDATESTUDY", cmd, "class_delay");
		} catch (Exception e) {
			RegisterDicomFile.m_genLogger.syslog(7,
					"DcregImages updateStudy Exception " + e.getMessage());
			RegisterDicomFile.m_genLogger.syslog(7,
					"DcregImages updateStudy scheduling DcregUpdatestudy instead");
			String cmd = "cases.DcregUpdateStudy"
					+ " -s \"" + parStudy + "\"";
			context.createChildTask("DCREGUPDATESTUDY", cmd, "class_delay");
		}
		bt.benchTime(6);
		RegisterDicomFile.m_genLogger.syslog(7,
				"DcregImages 6");
		RegisterDicomFile.m_genLogger.syslog(7,
				"DcregImages DONE");

		// DEBUG->
		Helper.INFOLOG("DcregImages runCommand times(nanosec): ;" + nFiles + ";" + bt.getNumbers());
		// DEBUG-<
		return returnCode;
	}

	/**
	 * Removes the OBJECTFILE reference of each file in the semicolon list and logs the timing. It
	 * does nothing when study or file is missing.
	 */
	protected void cleanup(Properties args) {
		BenchTimer bt = new BenchTimer();
		String study = args.getProperty("study");
		String files = args.getProperty("file");
		if (study == null || files == null) {
			return;
		}
		bt.benchTime(1);
		String[] fileNames = files.split(";");
		for (String file : fileNames) {
			ReferenceCounter.removeReference("OBJECTFILE", study + "/"
					+ file, "dcreg");
		}
		bt.benchTime(2);
		Helper.INFOLOG("DcregImages cleanup times(nanosec): ;" + fileNames.length + ";" + bt.getNumbers());
	}

	/**
	 * For study S, hostid H and reindex true, this gives "Registering images S [Reindex] [received
	 * from: H]".
	 */
	protected String toPrintString(Properties args) {
		String study = args.getProperty("study", "UNKNOWN_STUDY");
		String receivedFrom = args.getProperty("hostid", "");
		if (!"".equals(receivedFrom))
			receivedFrom = " [received from: " + receivedFrom + "]";
		String reindex = "";
		if ("true".equals(args.getProperty("reindex")))
			reindex = " [Reindex]";
		String user = args.getProperty("user", "");
		if (!"".equals(user))
			user = " [user: " + user + "]";
		return "Registering images " + study + reindex + receivedFrom + user;
	}

	/**
	 * A return code of -1 yields a FAILED alert. A positive code raises an ERROR alert only when
	 * retry is a multiple of 10, including 0, and otherwise returns null. For example, retry 20
	 * with code 1 gives id DcregImages.S.20.
	 */
	protected DrWatson getWatsonMessage(Properties args, int retry,
			int returnCode) {
		String study = args.getProperty("study", "UNKNOWN_STUDY");
		String receivedFrom = args.getProperty("hostid", "");
		if (!"".equals(receivedFrom))
			receivedFrom = " [received from: " + receivedFrom + "]";
		String reindex = "";
		if ("true".equals(args.getProperty("reindex")))
			reindex = " [Reindex]";
		String id = "DcregImages." + study;
		String message = "Registering " + study + reindex + receivedFrom;

		if (returnCode == -1)
			return new DrWatson(id + ".failed", 1,
					0, "FAILED: " + message);
		if (returnCode > 0 && (retry % 10) == 0)
			return new DrWatson(id + "." + retry,
					1, 0, "ERROR: " + message
							+ " [Retry #" + retry + "]");
		return null;
	}

	protected String getDisplayName(Properties args) {
		return "Registers DICOM images to the database";
	}

	/**
	 * Key 1PST maps to the study and key 1PPE to the host id; every other key goes to the
	 * superclass.
	 */
	protected String getProperty(String property, Properties args) {
		if ("1PST".equals(property))
			return args.getProperty("study", "Unknown study");
		if ("1PPE".equals(property))
			return args.getProperty("hostid", "@UNKNOWN");
		return super.getProperty(property, args);
	}

	protected List<String> getResources(Properties args) {
		ArrayList<String> resources = new ArrayList<String>();
		resources.add("System.DB");
		resources.add("System.CPU");
		String deviceResource = args.getProperty("hostid");
		if (deviceResource == null)
			deviceResource = "@UNKNOWN";
		resources.add("System.DBASEREG.Process." + deviceResource);
		return resources;
	}

	/**
	 * The duplicate key is per study; the second value is 0 for reindex tasks and 1 otherwise.
	 */
	public TaskDuplicate getDuplicateID(Properties args) {
		String study = args.getProperty("study");
		boolean isReindex = "true".equals(args.getProperty("reindex", "false"));
		return new TaskDuplicate("dcregimages_" + study,
				isReindex ? 0 : 1);
	}

	/**
	 * If one argument array is null, the other is returned. Otherwise the file value of the dying
	 * task is appended to the surviving one. For example, [-s,S,-f,a.dcm] and [-s,S,-f,b.dcm] give
	 * [-s,S,-f,a.dcm;b.dcm].
	 */
	public String[] getCollapsedArguments(String[] argRemains, String[] argDies) {
		if (null == argRemains)
			return argDies;
		if (null == argDies)
			return argRemains;
		int iFnameD = 0, iFnameR = 0;

		// find the position of the filename in argDies
		for (iFnameD = 0; iFnameD < argDies.length; ++iFnameD)
			if ("-f".equals(argDies[iFnameD])) {
				// Steps to the value after "-f". If "-f" is absent or last, the index ends up at
				// the array length and the check below returns null.
				++iFnameD;
				break;
			}

		// find the position of the filename in argRemains
		for (iFnameR = 0; iFnameR < argRemains.length; ++iFnameR)
			if ("-f".equals(argRemains[iFnameR])) {
				++iFnameR;
				break;
			}

		if (iFnameD >= argDies.length || iFnameR >= argRemains.length) {
			Helper.DEBUG("collapse arguments error: one or both tasks are missing filename parameter");
			return null;
		}

		// take argRemains for ret and append local filename argument at
		// argRemains[iFnameR]
		String[] argRet = new String[argRemains.length];
		// Builds the result in a copy, so argRemains itself is left unchanged.
		System.arraycopy(argRemains, 0, argRet, 0, argRemains.length);
		argRet[iFnameR] += ";" + argDies[iFnameD];
		Helper.DEBUG("collapsed arguments, result:" + Helper.toString(argRet));
		return argRet;
	}

}
