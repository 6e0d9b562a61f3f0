/*
 * Drives the registration task end to end. Each test feeds task commands to TaskRunner.main
 * through standard input, then checks the printed output and the STUDY, IMAGE and REFCOUNT rows,
 * each read back as one space-joined string. The tables come from conf/schema.sql and are emptied
 * through the tasks' own IMEnv connection.
 */
package cases;

import static org.junit.jupiter.api.Assertions.*;

import imagemed.dicom.DicomParser;
import imagemed.imsession.IMEnv;
import imagemed.taskd.TaskRunner;
import imagemed.util.ReferenceCounter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DcregImagesTest {

	static final String IMAGES = "SELECT CONCAT_WS(' ', SOPIUID, STYIUID, FNAME, SIZE, NOOFFRAMES, DIRTY) FROM IMAGE ORDER BY SOPIUID";
	static final String STUDIES = "SELECT CONCAT_WS(' ', STYIUID, MINSOPIUID, PATID, PATNAME, STYDATE, NOOFIMAGES) FROM STUDY";
	static final String REFERENCES = "SELECT CONCAT_WS(' ', RTYPE, RNAME, OWNER) FROM REFCOUNT ORDER BY RNAME, RTYPE";

	@BeforeEach
	void emptyTables() throws Exception {
		// Every schema statement runs before each test, so each must succeed when its table
		// already exists. Splitting on ';' assumes no statement contains one.
		for (String sql : Files.readString(Paths.get("conf/schema.sql")).split(";"))
			if (!sql.isBlank())
				IMEnv.getDB().createStatement().execute(sql);
		for (String table : List.of("STUDY", "IMAGE", "REFCOUNT"))
			IMEnv.getDB().createStatement().execute("DELETE FROM " + table);
	}

	static String run(String... tasks) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Commands become lines of stdin. Only stdout is restored, and each call replaces stdin.
		System.setIn(new ByteArrayInputStream(String.join("\n", tasks).getBytes()));
		System.setOut(new PrintStream(printed, true));
		try {
			TaskRunner.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	static List<String> rows(String query) throws SQLException {
		List<String> rows = new ArrayList<String>();
		try (ResultSet rs = IMEnv.getDB().createStatement().executeQuery(query)) {
			while (rs.next())
				rows.add(rs.getString(1));
		}
		return rows;
	}

	@Test
	void registersNewStudyAndReleasesReceivedFiles() throws Exception {
		// the receiver holds each file for dcreg until it is registered
		ReferenceCounter.createReference("OBJECTFILE", "1.2.3/a.dcm", "dcreg");
		ReferenceCounter.createReference("OBJECTFILE", "1.2.3/b.dcm", "dcreg");
		// The quoted file list passes as one argument. Afterwards each file reference is expected
		// to move from the dcreg owner to the database owner, and one STUDYDB reference is added.
		run("cases.DcregImages -s 1.2.3 -H m1 -u alice -f \"a.dcm;b.dcm\"");
		assertEquals(List.of("1.2.3 1.2.3.1 P1 Doe^Jane 20260101 2"), rows(STUDIES));
		assertEquals(List.of("1.2.3.1 1.2.3 a.dcm 582 1 0", "1.2.3.2 1.2.3 b.dcm 610 3 0"), rows(IMAGES));
		assertEquals(List.of("STUDYDB 1.2.3 database", "OBJECTFILE 1.2.3/a.dcm database",
				"OBJECTFILE 1.2.3/b.dcm database"), rows(REFERENCES));
		// With REFCOUNT gone, the next run is expected to return 1. emptyTables then recreates the
		// table.
		IMEnv.getDB().createStatement().execute("DROP TABLE REFCOUNT");
		assertTrue(run("cases.DcregImages -s 1.2.3 -f c.dcm").contains("return code 1\n"));
		emptyTables();
	}

	@Test
	void laterBatchUpdatesExistingStudy() throws Exception {
		run("cases.DcregImages -s 1.2.3 -f b.dcm");
		assertEquals(List.of("1.2.3 1.2.3.2 P1 Doe^Jane 20260101 1"), rows(STUDIES));
		run("cases.DcregImages -s 1.2.3 -f a.dcm");
		assertEquals(List.of("1.2.3 1.2.3.1 P1 Doe^Jane 20260101 2"), rows(STUDIES));
		assertEquals(2, rows(IMAGES).size());
	}

	@Test
	void deletedStudyGetsNoReferences() throws Exception {
		run("cases.DcregImages -s 1.2.4 -f d.dcm");
		assertEquals(List.of("1.2.4.1 1.2.4 d.dcm 582 1 0"), rows(IMAGES));
		// The image row is still written, but no reference rows appear.
		assertEquals(List.of(), rows(REFERENCES));
	}

	@Test
	void failedUpdateRunsAsChildTask() throws Exception {
		// Is expected to return 1, print an alert for retry 0, and queue a DcregUpdateStudy child.
		// That child runs in the next round and also returns 1, because updateStudy finds no image
		// rows.
		String printed = run("cases.DcregImages -s 1.2.3 -f none.dcm");
		assertTrue(printed.contains("return code 1\nDrWatson[id=DcregImages.1.2.3.0, severity=1, flags=0,"
				+ " message=ERROR: Registering 1.2.3 [Retry #0]]"), printed);
		assertTrue(printed.contains("child task DCREGUPDATESTUDY [id null, class_delay]: cases.DcregUpdateStudy -s \"1.2.3\""), printed);
		assertTrue(printed.endsWith("cases.DcregUpdateStudy {study=1.2.3} | DcregUpdateStudy | null | null | []\nreturn code 1\n"), printed);
	}

	@Test
	void describesTask() throws Exception {
		String printed = run("cases.DcregImages -s 1.2.3 -r -H m1 -u alice -f c.dcm");
		// The fields follow the order in TaskRunner.run: print string, display name, the 1PST and
		// 1PPE properties, then resources.
		assertTrue(printed.startsWith("Registering images 1.2.3 [Reindex] [received from: m1] [user: alice]"
				+ " | Registers DICOM images to the database | 1.2.3 | m1"
				+ " | [System.DB, System.CPU, System.DBASEREG.Process.m1]\nreturn code 0\n"), printed);
	}

	@Test
	void throwingTaskIsReportedFailed() throws Exception {
		// A file list of only ";" is expected to make runCommand throw, so the run reports -1.
		String printed = run("cases.DcregImages -s 1.2.3 -H m1 -f \";\"");
		assertTrue(printed.contains("return code -1\nDrWatson[id=DcregImages.1.2.3.failed, severity=1, flags=0,"
				+ " message=FAILED: Registering 1.2.3 [received from: m1]]"), printed);
	}

	@Test
	void argumentMistakesRegisterNothing() throws Exception {
		// An unknown option, or -f with no value, is refused at parse time. A command missing -s
		// or -f parses but is expected to return -3.
		assertEquals("refused: cases.DcregImages -s 1.2.3 -x\nrefused: cases.DcregImages -s 1.2.3 -f\n",
				run("cases.DcregImages -s 1.2.3 -x", "cases.DcregImages -s 1.2.3 -f"));
		assertTrue(run("cases.DcregImages -f a.dcm").endsWith("return code -3\n"));
		assertTrue(run("cases.DcregImages -s 1.2.3").endsWith("return code -3\n"));
		assertEquals(List.of(), rows(IMAGES));
		assertEquals(List.of(), rows(STUDIES));
	}

	@Test
	void parsesImplicitAndExplicitLittleEndian() throws Exception {
		String[] values = new DicomParser("1.2.3", "a.dcm").parseImages(new String[] {"a.dcm", "ai.dcm"}, true, "dcreg");
		// a.dcm's block is values 0 to 9 and ai.dcm's is 10 to 19, and both are expected to be
		// equal. The columns parse never fills stay "".
		List<String> explicit = Arrays.asList(values).subList(0, 10);
		assertEquals(List.of("1.2.3.1", "1.2.3", "1.2.3.9", "P1", "Doe^Jane", "20260101", "", "", "", ""), explicit);
		assertEquals(explicit, Arrays.asList(values).subList(10, 20));
		// state.rec lacks the DICM marker, and be.dcm is expected to use explicit VR big endian.
		assertThrows(IOException.class, () -> new DicomParser("1.2.4", "state.rec")
				.parseImages(new String[] {"state.rec"}, true, "dcreg"));
		assertThrows(UnsupportedOperationException.class, () -> new DicomParser("1.2.3", "be.dcm")
				.parseImages(new String[] {"be.dcm"}, true, "dcreg"));
	}

	@Test
	void collapsesRegistrationsOfOneStudy() throws Exception {
		DcregImages task = new DcregImages();
		String[] a = {"-s", "1.2.3", "-H", "m1", "-f", "a.dcm"};
		String[] b = {"-s", "1.2.3", "-H", "m1", "-f", "b.dcm"};
		// A collapse keeps the queued argv and appends the new -f list after a ';'. It gives null
		// when the new task has no -f or the queued -f has no value.
		assertArrayEquals(new String[] {"-s", "1.2.3", "-H", "m1", "-f", "a.dcm;b.dcm"}, task.getCollapsedArguments(a, b));
		assertArrayEquals(new String[] {"-f", "b.dcm;a.dcm", "-s", "1.2.3"},
				task.getCollapsedArguments(new String[] {"-f", "b.dcm", "-s", "1.2.3"}, a));
		assertNull(task.getCollapsedArguments(a, new String[] {"-s", "1.2.3"}));
		assertNull(task.getCollapsedArguments(new String[] {"-s", "1.2.3", "-f"}, b));

		String printed = run("cases.DcregImages -s 1.2.3 -H m1 -f a.dcm", "cases.DcregImages -s 1.2.3 -H m1 -f b.dcm",
				"cases.DcregImages -s 1.2.3 -r -f c.dcm");
		// Only two of the three commands run, yet all three files are expected to be registered.
		assertEquals(2, printed.split("return code 0").length - 1, printed);
		assertEquals(3, rows(IMAGES).size());
	}
}
