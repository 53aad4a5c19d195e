package com.pridalor.mobiledefense;

/**
 * One telephone number of a contact with its type label, such as "Mobile".
 */
public class Telephone {
	public String description;
	public String number;
}
