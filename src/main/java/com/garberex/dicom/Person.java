package com.garberex.dicom;

/**
 * This class helps you to deal with Person objects, used in Person Name data
 * elements.
 */
public class Person {

	public String familyName = "";
	public String givenName = "";
	public String middleName = "";
	public String prefix = "";
	public String suffix = "";

	private String rawValue;

	/**
	 * Constructs a new Person object.
	 * 
	 * @param name
	 *            The name as a String.
	 */
	public Person(String name) {
		// The name is split on '^' into family^given^middle^prefix^suffix. E.g. "A^B^^C" gives
		// family "A", given "B", middle "" and prefix "C". Anything after the fifth '^' stays
		// inside suffix.
		int index;
		// The unparsed value is kept so that the KeepPN switch can write it back unchanged.
		rawValue = name;

		// Exactly one trailing space is removed, as the last space is the final character. Only
		// familyName is trimmed further.
		if ((name.length() > 1) && name.endsWith(" ")) {
			int i = name.lastIndexOf(' ');
			name = name.substring(0, i);
		}

		if ((index = name.indexOf("^")) != -1) {
			this.familyName = name.substring(0, index).trim();

			int givenEnd;
			if ((givenEnd = name.indexOf("^", index + 1)) != -1) {
				this.givenName = name.substring(index + 1, givenEnd);

				int middleEnd;
				if ((middleEnd = name.indexOf("^", givenEnd + 1)) != -1) {
					this.middleName = name.substring(givenEnd + 1, middleEnd);

					int prefixEnd;
					if ((prefixEnd = name.indexOf("^", middleEnd + 1)) != -1) {
						this.prefix = name.substring(middleEnd + 1, prefixEnd);
						this.suffix = name.substring(prefixEnd + 1);
					} else {
						this.prefix = name.substring(middleEnd + 1);
					}// if - else
				} else {
					this.middleName = name.substring(givenEnd + 1);
				}// if - else
			} else {
				this.givenName = name.substring(index + 1);
			}// if - else
		} else {
			this.familyName = name;
		}// if - else
	}

	/**
	 * Display form "prefix given middle family, suffix", with empty parts left out.
	 */
	public String toString() {
		String value = "";

		if (!this.prefix.equals("")) {
			value += this.prefix + " ";
		}

		if (!this.givenName.equals("")) {
			value += this.givenName + " ";
		}

		if (!this.middleName.equals("")) {
			value += this.middleName + " ";
		}

		value += this.familyName;

		if (!suffix.equals("")) {
			value += ", " + this.suffix;
		}

		return value;
	}

	/**
	 * Converts the data element to a DICOM usable string. Uses the Standard '^'
	 * separator character.
	 */
	public String toDICOMString() {
		return this.toDICOMString('^');
	}

	/**
	 * Converts the data element to a DICOM usable string. Uses a given
	 * separator.
	 * 
	 * @param separatorCharacter
	 *            The character used to separate the different components of the
	 *            Person name. You should always use the standard value
	 *            <code>'^'</code> here, which is what <code>toDICOMString</code>()
	 *            does!.
	 * @returns The DICOM usable string.
	 * @see #toDICOMString()
	 */
	String toDICOMString(char separatorCharacter) {
		if (Jdt.isKeepPN()) {
			return rawValue;
		}

		// Trailing empty components are dropped, but inner ones keep their separators. E.g. family
		// "A" with prefix "C" gives "A^^^C".
		String value = this.familyName;

		if (!this.givenName.equals("") || !this.middleName.equals("")
				|| !this.prefix.equals("") || !this.suffix.equals("")) {
			value += separatorCharacter + this.givenName;
		}

		if (!this.middleName.equals("") || !this.prefix.equals("") || !this.suffix.equals("")) {
			value += separatorCharacter + this.middleName;
		}

		if (!this.prefix.equals("") || !this.suffix.equals("")) {
			value += separatorCharacter + this.prefix;
		}

		if (!this.suffix.equals("")) {
			value += separatorCharacter + this.suffix;
		}

		return value;
	}

}
