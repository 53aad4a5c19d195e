package com.pridalor.mobiledefense;

import java.util.ArrayList;

/**
 * A contact read by Lib.getPersonFromIntent: its display name, telephones and e-mail addresses.
 */
public class Person {
	public String name;
	public ArrayList<Telephone> telephones;
	public ArrayList<String> eMails;

	/**
	 * The display name up to its first space, or the whole name when it has none; null without a
	 * name.
	 */
	public String getFirstName() {
		if (name == null || name.trim().length() == 0)
			return null;
		String trimmed = name.trim();
		int space = trimmed.indexOf(' ');
		return space < 0 ? trimmed : trimmed.substring(0, space);
	}

	/**
	 * The display name after its first space; null when the name is a single word.
	 */
	public String getLastName() {
		if (name == null)
			return null;
		String trimmed = name.trim();
		int space = trimmed.indexOf(' ');
		return space < 0 ? null : trimmed.substring(space + 1).trim();
	}
}
