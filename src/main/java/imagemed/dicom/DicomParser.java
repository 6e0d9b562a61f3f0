/*
 * Extracts the image table's column values from DICOM files stored under $STORE/<study>/, one
 * fixed-size block of strings per file. parseImages maps each file read-only, checks the preamble
 * and the DICM marker, and then hands a little-endian view to parse. parse walks the elements
 * once, from the file meta group into the data set, and writes the values of the wanted tags into
 * that file's block. COLUMNS, TAGS and the idx_ constants keep every block in the same order as
 * the placeholders of imageInsertQuery.
 */
package imagemed.dicom;

import imagemed.imsession.IMEnvBase;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Reads the image table's columns from DICOM part 10 files in implicit or explicit VR little endian.
 */
public class DicomParser {

	private static final List<String> COLUMNS = List.of("SOPIUID", "STYIUID", "SERIUID", "PATID",
			"PATNAME", "STYDATE", "NOOFFRAMES", "FNAME", "SIZE", "DIRTY");
	// The tags read for the first columns, in the same order. The rest are filled by the caller.
	private static final List<Integer> TAGS = List.of(0x00080018, 0x0020000D, 0x0020000E, 0x00100020,
			0x00100010, 0x00080020, 0x00280008);
	/**
	 * Explicit headers of these VRs have two reserved bytes and a four-byte length; all other VRs
	 * have a two-byte length.
	 */
	private static final List<String> LONG_VRS = List.of("OB", "OD", "OF", "OL", "OV", "OW", "SQ", "SV",
			"UC", "UN", "UR", "UT", "UV");
	private static final String IMPLICIT_LITTLE = "1.2.840.10008.1.2";
	private static final String EXPLICIT_BIG = "1.2.840.10008.1.2.2";

	/**
	 * Built once when the class loads, with the column list and one placeholder per entry in
	 * COLUMNS, ten in all.
	 */
	public static final String imageInsertQuery = "INSERT INTO " + IMEnvBase.getEnv("IMAGETBL") + " ("
			+ String.join(", ", COLUMNS) + ") VALUES (" + String.join(",", Collections.nCopies(COLUMNS.size(), "?"))
			+ ")";
	/**
	 * With the current lists these are 6, 7, 8 and 9. NOOFFRAMES is also read from the file but
	 * stays "" when the file lacks it.
	 */
	public static final int idx_NOOFFRAMES = COLUMNS.indexOf("NOOFFRAMES");
	public static final int idx_FNAME = COLUMNS.indexOf("FNAME");
	public static final int idx_SIZE = COLUMNS.indexOf("SIZE");
	public static final int idx_DIRTY = COLUMNS.indexOf("DIRTY");

	private final String study;

	public DicomParser(String study, String firstFileName) {
		this.study = study;
	}

	public static int getNumTags() {
		return COLUMNS.size();
	}

	public String getStudyDirectory() {
		return IMEnvBase.getEnv("STORE") + "/" + study + "/";
	}

	/**
	 * Returns getNumTags() values a file, in column order, "" for a tag that a file lacks.
	 */
	public String[] parseImages(String[] fileNames, boolean isProcess, String caller)
			throws IOException, InterruptedException {
		// Pre-filling with "" gives a value to lacking tags and to the caller's columns. File i
		// owns values[i*10] through values[i*10+9], so the second file's PATID lands at 13.
		String[] values = new String[fileNames.length * getNumTags()];
		Arrays.fill(values, "");
		for (int cFile = 0; cFile < fileNames.length; cFile++) {
			// Checked once per file. Thread.interrupted also clears the flag.
			if (Thread.interrupted())
				throw new InterruptedException(caller + " parsing " + study);
			try (FileChannel channel = FileChannel.open(Paths.get(getStudyDirectory() + fileNames[cFile]))) {
				ByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
				// A part 10 file has 128 preamble bytes and then DICM, so parsing starts right
				// after, at 132. Mapped buffers default to big endian, so the order is set before
				// parsing.
				if (buffer.limit() < 132 || !"DICM".equals(text(buffer.position(128), 4)))
					throw new IOException(caller + ": " + fileNames[cFile] + " is not a DICOM file");
				parse(buffer.order(ByteOrder.LITTLE_ENDIAN), values, cFile * getNumTags(), fileNames[cFile]);
			}
		}
		return values;
	}

	private static void parse(ByteBuffer b, String[] values, int offset, String fileName) {
		String transferSyntax = "";
		boolean meta = true, explicit = true;
		// Elements of undefined length open a level, delimiters close one. Only the top level is read.
		int depth = 0;
		while (b.remaining() >= 8) {
			// The meta group 0002 comes first, in explicit little endian. The first element of any
			// other group fixes the data set's encoding from the transfer syntax read so far.
			if (meta && b.getShort(b.position()) != 2) {
				meta = false;
				if (EXPLICIT_BIG.equals(transferSyntax))
					throw new UnsupportedOperationException("explicit VR big endian: " + fileName);
				explicit = !IMPLICIT_LITTLE.equals(transferSyntax);
			}
			// Reads the group, then the element, each little endian. For group 0xFFFE the
			// sign-extended shift still leaves 0xFFFE in the top half.
			int tag = b.getShort() << 16 | b.getShort() & 0xFFFF;
			// Items and delimiters have no VR.
			String vr = explicit && tag >>> 16 != 0xFFFE ? text(b, 2) : null;
			// An undefined length of 0xFFFFFFFF reads as -1.
			int length = vr == null ? b.getInt()
					: LONG_VRS.contains(vr) ? b.position(b.position() + 2).getInt() : b.getShort() & 0xFFFF;
			// Delimiters are tested first so they are never taken as content. Top-level pixel data
			// ends the walk, so the bytes after it are never read. Undefined-length elements are
			// entered rather than skipped: an SQ opens depth 1, its item opens depth 2, and their
			// delimiters bring the depth back to 0. Defined-length sequences and items are skipped
			// whole. trim() drops the space or NUL padding of odd-length values.
			if (tag == 0xFFFEE00D || tag == 0xFFFEE0DD)
				depth--;
			else if (depth == 0 && tag == 0x7FE00010)
				return;
			else if (length == -1)
				depth++;
			else if (tag == 0x00020010)
				transferSyntax = text(b, length).trim();
			else if (depth == 0 && TAGS.contains(tag))
				values[offset + TAGS.indexOf(tag)] = text(b, length).trim();
			else
				b.position(b.position() + length);
		}
	}

	/**
	 * ISO-8859-1 maps each byte to one char, so length bytes always give length chars. The
	 * buffer's position moves past them.
	 */
	private static String text(ByteBuffer b, int length) {
		byte[] bytes = new byte[length];
		b.get(bytes);
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}
}
