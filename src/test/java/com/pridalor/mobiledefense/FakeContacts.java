package com.pridalor.mobiledefense;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import org.robolectric.Robolectric;

/**
 * The phone's address book, which the host does not have: one contact, id 1, with the names, the
 * numbers (type, number pairs) and e-mail addresses a test gives it.
 */
public class FakeContacts extends ContentProvider {
	static String[] names;
	static Object[][] phones;
	static String[] emails;

	/** Fills the address book and returns the picker's result for the contact. */
	static Uri contact(String nameArg, Object[][] phonesArg, String... emailsArg) {
		return contactRows(new String[] { nameArg }, phonesArg, emailsArg);
	}

	/** The same, with one row of the contact for each name. */
	static Uri contactRows(String[] namesArg, Object[][] phonesArg, String... emailsArg) {
		names = namesArg;
		phones = phonesArg;
		emails = emailsArg;
		Robolectric.buildContentProvider(FakeContacts.class).create(ContactsContract.AUTHORITY);
		return Uri.withAppendedPath(Contacts.CONTENT_URI, "1");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (uri.equals(Phone.CONTENT_URI)) {
			MatrixCursor cursor = new MatrixCursor(new String[] { Phone.TYPE, Phone.NUMBER });
			for (Object[] phone : phones)
				cursor.addRow(phone);
			return cursor;
		}
		if (uri.equals(Email.CONTENT_URI)) {
			MatrixCursor cursor = new MatrixCursor(new String[] { Email.DATA });
			for (String email : emails)
				cursor.addRow(new Object[] { email });
			return cursor;
		}
		MatrixCursor cursor = new MatrixCursor(new String[] { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER });
		for (String name : names)
			cursor.addRow(new Object[] { "1", name, phones.length > 0 ? "1" : "0" });
		return cursor;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
