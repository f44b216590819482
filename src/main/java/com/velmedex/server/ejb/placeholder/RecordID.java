package com.velmedex.server.ejb.placeholder;

/**
 * The id of a record: three numbers and a string, written as "id1,id2,id3,stringID".
 */
public class RecordID {

	private final int id1;
	private final int id2;
	private final int id3;
	private final String stringID;

	private RecordID(int id1, int id2, int id3, String stringID) {
		this.id1 = id1;
		this.id2 = id2;
		this.id3 = id3;
		this.stringID = stringID;
	}

	/**
	 * Parses "id1,id2,id3,stringID". Missing or empty numbers are 0, a missing stringID is "", and the stringID is
	 * everything after the third comma (so it may contain commas itself).
	 *
	 * @throws IllegalArgumentException (a NumberFormatException for a number that is not an int) when value is null
	 *             or one of the numbers cannot be parsed
	 */
	public static RecordID parseString(String value) {
		if (value == null) {
			throw new IllegalArgumentException("The record id is null.");
		}
		String[] parts = value.split(",", 4);
		return new RecordID(parseId(parts, 0, value), parseId(parts, 1, value), parseId(parts, 2, value),
				parts.length > 3 ? parts[3] : "");
	}

	private static int parseId(String[] parts, int index, String value) {
		if (index >= parts.length || parts[index].trim().isEmpty()) {
			return 0;
		}
		try {
			return Integer.parseInt(parts[index].trim());
		} catch (NumberFormatException e) {
			throw new NumberFormatException("Invalid record id '" + value + "': '" + parts[index] + "' is not an int.");
		}
	}

	public int getId1() {
		return id1;
	}

	public int getId2() {
		return id2;
	}

	public int getId3() {
		return id3;
	}

	public String getStringID() {
		return stringID;
	}
}
