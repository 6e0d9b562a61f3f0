/*
 * Adds and removes rows of the REFCOUNT table through the shared IMEnv connection; each row is
 * identified by type, name and owner.
 */
package imagemed.util;

import imagemed.dicom.RegisterDicomFile;
import imagemed.imsession.IMEnv;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * References held on studies and files, one REFCOUNT row each: an object is in use while it has one.
 */
public class ReferenceCounter {

	public static void createReference(String type, String name, String owner) throws SQLException {
		update("INSERT INTO REFCOUNT (RTYPE, RNAME, OWNER) VALUES (?,?,?)", type, name, owner);
	}

	/**
	 * Deletes at most one matching row, so a reference created twice needs two removals. SQL
	 * errors are logged at level 3 and swallowed, whereas createReference throws them.
	 */
	public static void removeReference(String type, String name, String owner) {
		try {
			update("DELETE FROM REFCOUNT WHERE RTYPE=? AND RNAME=? AND OWNER=? LIMIT 1", type, name, owner);
		} catch (SQLException e) {
			RegisterDicomFile.m_genLogger.syslog(3, "ReferenceCounter " + type + " " + name + " "
					+ owner + " SQLException " + e.getMessage());
		}
	}

	/**
	 * Both statements bind type, name and owner, in that order.
	 */
	private static void update(String query, String type, String name, String owner) throws SQLException {
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement(query)) {
			ps.setString(1, type);
			ps.setString(2, name);
			ps.setString(3, owner);
			ps.executeUpdate();
		}
	}
}
