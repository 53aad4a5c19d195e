/*
 * Static helpers shared by the app's screens: Base64 encoding, a one-button message box, a loose
 * email check, reading an HTTP entity's body as text, and choosing between location fixes. Other
 * helpers build header, footer and background-plate views sized as fractions of the display
 * height. These layout helpers store the views they create in static fields of MainActivity, so
 * each call replaces the views other code reads from there. getPersonFromIntent gathers a picked
 * contact's name, phone numbers and email addresses from the contacts provider. ShowListDialog
 * presents a list of strings in a dialog whose ListView carries that dialog as its tag.
 */
package com.pridalor.mobiledefense;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.provider.ContactsContract;
import android.text.format.Time;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.protocol.HTTP;

public class Lib 
{
	/**
	 * Encodes count bytes starting at offset, with no line breaks. Base64 output is four
	 * characters for every three input bytes, so 3 bytes give 4 chars. On a write error the
	 * exception is swallowed and whatever was produced so far is returned.
	 */
	public static String EncodeBase64(byte[] toEncode, int offset, int count)
	{
		ByteArrayOutputStream byteArray = new ByteArrayOutputStream(count);
		 
		Base64OutputStream base64OutputStream = new Base64OutputStream(byteArray, Base64.NO_WRAP);
		try {
			base64OutputStream.write(toEncode, offset, count);
			base64OutputStream.flush();
			// close() writes the final, padded group of characters, so it must run before the
			// buffer is read.
			base64OutputStream.close();
		} catch (Exception e) {
		}
		// toString() uses the platform default charset, which reads Base64 output correctly
		// because it is plain ASCII.
		return byteArray.toString();
	}

	public static void MessageBox(Activity ab, String msg, DialogInterface.OnClickListener listener) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(ab);
		builder.setMessage(msg);
		// A null listener is replaced with one that does nothing, so the Ok button only dismisses
		// the dialog.
		if(listener == null)
			listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		};


		builder.setNeutralButton("Ok", listener);
		builder.show();
	}
	
	public static boolean IsEmailValid(String email)
	{
		boolean isValid = false;

		int iAtLocation = email.indexOf("@");
		int iStringlen = email.length();
		if (iAtLocation > 0 && iAtLocation <= iStringlen-5)
		{
			// The domain is everything after the first '@', so any later '@' stays inside it.
			String domainName = email.substring(iAtLocation+1,iStringlen);
			iStringlen = domainName.length();
			if(domainName.indexOf("..") >= 0)
				isValid = false;
			else
			{
				int iLastDot = domainName.lastIndexOf('.');
				// In "b.co" the last dot is at index 1 and the length is 4, so 1 <= 2 passes.
				if (iLastDot > 0 && iLastDot <= iStringlen-2)
					isValid = true;
			}
		}

		return isValid;
	}

	/**
	 * Reads the whole entity content as text in its declared charset, falling back to ISO-8859-1
	 * when none is given. Returns "" when there is no content stream. On any exception it returns
	 * whatever was read so far, possibly empty.
	 */
	public static String GetResponseBody(final HttpEntity entity)
    {
        final StringBuilder buffer = new StringBuilder();
        try
        {
			final InputStream instream = entity.getContent();
			if (instream == null) return "";

			String charset = GetContentCharSet(entity);
			if(charset == null)
				charset = HTTP.ISO_8859_1;

			Reader reader = new InputStreamReader(instream, charset);
			try
			{
				char[] tmp = new char[1024];
				int l;
				while ((l = reader.read(tmp)) != -1)
					buffer.append(tmp, 0, l);
			}
			finally
			{
				reader.close();
			}
		}
		catch (Exception e)
		{
		}
        return buffer.toString();
    }

	/**
	 * Returns the charset parameter of the first Content-Type element, so "text/html;
	 * charset=UTF-8" yields "UTF-8". Returns null when there is no Content-Type header, no
	 * elements, or no charset parameter.
	 */
	public static String GetContentCharSet(final HttpEntity entity)
	{

	    if (entity == null)
            throw new IllegalArgumentException("HTTP entity may not be null");

		String charset = null;
	    if (entity.getContentType() != null)
	    {
	        HeaderElement values[] = entity.getContentType().getElements();
	        if (values.length > 0)
	        {
	            NameValuePair param = values[0].getParameterByName("charset");
	            if (param != null)
	            	charset = param.getValue();
	        }
	    }
	
	    return charset;
	}
	
	/**
	 * 120000 milliseconds.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;

	/** Determines whether one Location reading is better than the current Location fix
	* @param location  The new Location that you want to evaluate
	* @param currentBestLocation  The current Location fix, to which you want to compare the new one
	*/
	static boolean isBetterLocation(Location location, Location currentBestLocation) 
	{
		// Starts false, so only the branches below that set it true accept the new fix.
		boolean isBetter = false;
	    if (currentBestLocation == null)
	        isBetter = true;//new location is better, use it 
	    else
	    {
	    	// Coordinates are truncated to four decimal places: 51.50009 and 51.50001 both become
	    	// 515000, so such fixes count as the same spot.
	    	double newLocationLatitude = Math.floor(location.getLatitude() * 10000);
	    	double newLocationLongitude = Math.floor(location.getLongitude() * 10000);
	    	double bestLocationLatitude = Math.floor(currentBestLocation.getLatitude() * 10000);
	    	double bestLocationLongitude = Math.floor(currentBestLocation.getLongitude() * 10000); 
	    		
	    	// When both truncated coordinates match, the new fix is rejected whatever its time or
	    	// accuracy.
	    	if((newLocationLatitude != bestLocationLatitude) || (newLocationLongitude != bestLocationLongitude))
	    	{
	    		// Check whether the new location fix is newer or older
	    		long timeDelta = location.getTime() - currentBestLocation.getTime();
	    		boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
	    		boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
	    		// From here on, timeDelta lies within two minutes either way.
	    		boolean isNewer = timeDelta > 0;

	    		/** If it's been more than two minutes since the current location, 
	    		 * use the new location because the two are notably different and the user has likely moved. 
	    		 * No additional criteria need to be considered */
	    		if (isSignificantlyNewer)
	    			isBetter = true;
	    		else if (isSignificantlyOlder)
	    			isBetter = false;// If the new location is more than two minutes older, it must be worse
	    		else
	    		{

	    			// Determine location quality using a combination of 
	    			// timeliness and accuracy
	    			int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
	    			// Accuracy is a radius, so a smaller value is better. The delta is truncated
	    			// to int, so 10.4 against 10.0 gives 0, which counts as neither more nor less
	    			// accurate.
	    			boolean isLessAccurate = accuracyDelta > 0;
	    			boolean isMoreAccurate = accuracyDelta < 0;
	    			boolean isSignificantlyLessAccurate = accuracyDelta > 200;

	    			// A more accurate fix wins even if it is up to two minutes older. A newer fix
	    			// wins if it is not less accurate, or if it is worse by at most 200 and comes
	    			// from the same provider. Example: 30 s newer with accuracy 50 against 20
	    			// gives a delta of 30, so it wins only when the providers match.
	    			boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

	    			// Determine location quality using a combination of timeliness, accuracy and comparing whether providers are the same 
	    			if(isMoreAccurate)
	    				isBetter = true;
	    			else if(isNewer && !isLessAccurate)
	    				isBetter = true;
	    			else if(isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
	    				isBetter = true;
	    		}	    		
	    	}
	    }
	    return isBetter;
	}

	/** Checks whether two providers are the same */
	static boolean isSameProvider(String provider1, String provider2)
	{
		// Two null providers count as the same; null against a non-null provider does not.
		if (provider1 == null) 
			return provider2 == null;
	    return provider1.equals(provider2);
	}	
	
	/**
	 * Multiplies dp by the display density, so 10 dp at density 1.5 gives 15.0 px. The cast
	 * truncates, so 10.5 px becomes 10.
	 */
	public static int convertDpToPixel(Context context, float dp) 
	{
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
	    return (int)px;
	}	
	
	public static int getDisplayHeight(Activity activity)
	{
		Display display = activity.getWindowManager().getDefaultDisplay(); 
		return display.getHeight();
	}
	
	public static int getDisplayWidth(Activity activity)
	{
		Display display = activity.getWindowManager().getDefaultDisplay(); 
		return display.getWidth();
	}
	
	/**
	 * Header is 10% of the display height: 1280 gives 128.
	 */
	public static int getHeaderHeight(Activity activity)
	{
		int displayHeight = getDisplayHeight(activity);
		return Math.round(displayHeight * 0.1f);		
	}

	/**
	 * Footer height scales by the shared Globals.footerPercent fraction.
	 */
	public static int getFooterHeight(Activity activity)
	{
		int displayHeight = getDisplayHeight(activity);
		return Math.round(displayHeight * Globals.footerPercent);		
	}

	/**
	 * Toolbar is 7.5% of the display height: 1280 gives 96.
	 */
	public static int getTopToolbarHeight(Activity activity)
	{
		int displayHeight = getDisplayHeight(activity);
		return Math.round(displayHeight * 0.075f);		
	}
	
	/**
	 * This is 10% of the header, about 1% of the display: a 128 header gives round(12.8) = 13.
	 */
	static int getAppLogoTopOffset(Activity activity)
	{
		int headerHeight=getHeaderHeight(activity);
		return Math.round(headerHeight * 0.1f);
	}
	
	/**
	 * 17% of the display height: 1280 gives round(217.6) = 218.
	 */
	static int getTextYOffset(Activity activity)
	{
		int height=getDisplayHeight(activity);
		return  Math.round(height * 0.17f);
	}
	
	/**
	 * 20% of the footer height; it lifts the bottom toolbar off the screen edge.
	 */
	static int getCopyrightBottomOffset(Activity activity)
	{
		int footerHeight=getFooterHeight(activity);
		return Math.round(footerHeight * 0.2f);
	}

	/**
	 * 80% of the header height: a 128 header gives round(102.4) = 102.
	 */
	static int getAppLogoHeight(Activity activity)
	{
		int headerHeight=getHeaderHeight(activity);
		return Math.round(headerHeight*0.8f);	
	}

	/**
	 * The logo is square, so its width equals its height.
	 */
	static int getAppLogoWidth(int height)
	{
		return Math.round(height * 1.0f);
	}
					
	public static void addHeaderFooterAndFooter(Activity activity, RelativeLayout parentRL,Boolean showCopyright)
	{
		MainActivity.topLogoIV = null;
		MainActivity.copyRightTV = null;
		
		RelativeLayout.LayoutParams parentRLParams;
		
		int topOffset=getAppLogoTopOffset(activity);
		int bottomOffset=getCopyrightBottomOffset(activity);
		int height =getAppLogoHeight(activity);	
		int width=getAppLogoWidth(height);

		RelativeLayout topLeftRL = new RelativeLayout(activity);
		topLeftRL.setId(3323);
		parentRLParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		parentRLParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		parentRLParams.addRule(RelativeLayout.ALIGN_LEFT);
		// The logo container is inset from the top and from the left by the same offset.
		parentRLParams.setMargins(topOffset, topOffset, 0, 0);
		topLeftRL.setLayoutParams(parentRLParams); 
		MainActivity.topLogoIV = new ImageView(activity);
		MainActivity.topLogoIV.setImageResource(R.drawable.app_logo);
		MainActivity.topLogoIV.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        topLeftRL.addView(MainActivity.topLogoIV);
		
		parentRL.addView(topLeftRL);
		
		topLeftRL = new RelativeLayout(activity);
		parentRLParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		parentRLParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// Margins are 50 dp on the left, half the logo offset at the top, and 30 dp on the right.
		parentRLParams.setMargins(convertDpToPixel(activity, 50), topOffset / 2, convertDpToPixel(activity, 30), 0);
		topLeftRL.setLayoutParams(parentRLParams); 
		MainActivity.topLogo2IV = new ImageView(activity);
		MainActivity.topLogo2IV.setImageResource(R.drawable.app_logo2);
		// Compound assignment on an int truncates the result, so 102 becomes 122 (from 122.4).
		height *= 1.2f;
		MainActivity.topLogo2IV.setLayoutParams(new RelativeLayout.LayoutParams(Lib.getDisplayWidth(activity), height));
        topLeftRL.addView(MainActivity.topLogo2IV);		
		parentRL.addView(topLeftRL);

		// Loads the typeface from the app's assets on every call.
		Typeface font=Typeface.createFromAsset(activity.getAssets(), "arial.ttf");

		MainActivity.bottomToolbarRL = new RelativeLayout(activity);
		MainActivity.bottomToolbarRL.setId(3324);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The toolbar spans the full width, sits at the parent's bottom, and is raised by 20% of
		// the footer height.
		params.setMargins(0, 0, 0, bottomOffset);
		MainActivity.bottomToolbarRL.setLayoutParams(params);
		if (showCopyright)
		{
			MainActivity.copyRightTV = new TextView(activity);
			MainActivity.copyRightTV.setTypeface(font, Typeface.NORMAL);
			MainActivity.copyRightTV.setTextSize(6.5f);
			MainActivity.copyRightTV.setTextColor(Color.WHITE);
			MainActivity.copyRightTV.setText(activity.getResources().getString(R.string.copyrightStr));
			MainActivity.copyRightTV.setGravity(Gravity.CENTER_HORIZONTAL);
			MainActivity.copyRightTV.setBackgroundColor(Color.TRANSPARENT);
			MainActivity.copyRightTV.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			MainActivity.bottomToolbarRL.addView(MainActivity.copyRightTV);
			MainActivity.copyRightTV.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
        
        MainActivity.bottomToolbarRL.setBackgroundColor(Color.TRANSPARENT);
        
        parentRL.addView(MainActivity.bottomToolbarRL);	
	}
	
	/**
	 * Places a plate image below the header, as wide as the display and as tall as the display
	 * minus the footer. The plate is pushed down by a top margin equal to the header height. When
	 * the list has focus, it uses the transparent image variant. The new view replaces
	 * MainActivity.diamondPlateIV.
	 */
	static void addDiamongPlate(Activity activity, RelativeLayout parentRL, boolean listHasFocus)
	{
		MainActivity.diamondPlateIV = null;
		int headerHeight = getHeaderHeight(activity);
		int footerHeight = getFooterHeight(activity);
		int height = getDisplayHeight(activity);
		height -= footerHeight;
		int width = getDisplayWidth(activity);
		
        RelativeLayout squarePlateRL = new RelativeLayout(activity);
		RelativeLayout.LayoutParams parentRLParams = new RelativeLayout.LayoutParams(width, height);
		parentRLParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		parentRLParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		parentRLParams.setMargins(0, headerHeight, 0, footerHeight);
		squarePlateRL.setLayoutParams(parentRLParams);  
		
		MainActivity.diamondPlateIV = new ImageView(activity);
		if (listHasFocus)
			MainActivity.diamondPlateIV.setImageResource(R.drawable.diamondplate_transparent);
		else
        	MainActivity.diamondPlateIV.setImageResource(R.drawable.diamondplate);
		MainActivity.diamondPlateIV.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
		// FIT_XY stretches the image to exactly width by height, ignoring its aspect ratio.
		MainActivity.diamondPlateIV.setScaleType(ScaleType.FIT_XY);
		MainActivity.diamondPlateIV.setBackgroundColor(Color.TRANSPARENT);
        squarePlateRL.addView(MainActivity.diamondPlateIV);
        squarePlateRL.setBackgroundColor(Color.TRANSPARENT);

        parentRL.addView(squarePlateRL);	
	}
	
	/**
	 * Formats the instant as "yyyy-MM-dd HH:mm:ss" in UTC, whatever time zone the Time itself
	 * uses.
	 */
	static String formatUTCTime(Time timeArg)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(new Date(timeArg.toMillis(false)));
	}

	/**
	 * Returns null when data is null. Otherwise it returns a Person whose lists start empty and
	 * stay empty if nothing is found. Each row of the picked-contact cursor overwrites name and
	 * appends to the lists, so with several rows the name comes from the last one.
	 */
	public static Person getPersonFromIntent(Intent data, Context context)
	{
		String contactId = null;
		Person person = null;
		
		// Get a Cursor over all of the results
		if (data != null)
		{
			person = new Person();
			person.telephones = new ArrayList<Telephone>();
			person.eMails = new ArrayList<String>();
			
			Cursor cursor = context.getContentResolver().query(
					data.getData(), // URI representing the selected contact
					null, // projection (null means "all fields")
					null, // selection (null means "all rows")
					null, // selectionArgs (no selection arguments)
					null); // sortOrder (null means default sort order)

			// If the cursor returned is valid, get the phone number
			if (cursor != null)
			{
				while (cursor.moveToNext())
				{
					contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
					person.name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
	
					// The provider returns HAS_PHONE_NUMBER as text here, so it is compared with
					// "1".
					if (cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)).equalsIgnoreCase("1"))
					{
						// You know it has a number so now query it like this
						Cursor phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { contactId }, null);
						
						while (phones.moveToNext())
						{
							Telephone telephone = new Telephone();
							//store numbers and display a dialog letting the user select which
							int nType = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
							// getTypeLabel gives the label for the phone type; the "" argument is
							// the label used for a custom type.
							telephone.description = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), nType, "");
							telephone.number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							// Strips all whitespace, so "0 12 34" is stored as "01234".
							telephone.number = telephone.number.replaceAll("\\s","");
							person.telephones.add(telephone);
						}
						phones.close();
					}
	
					// Get all email addresses.
					Cursor emails = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
							ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] { contactId }, null);
					
					while (emails.moveToNext()) 
						person.eMails.add(emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)));
	
					emails.close();			
				}

				// Don't forget to close your cursor
				cursor.close();
			}
		}		
		return person;
	}

	/**
	 * The dialog is not cancelable, so the back key does not close it. Storing it as the
	 * ListView's tag lets the click listener reach it through the list view.
	 */
	public static void ShowListDialog(Context activity, String title, List<String> values, AdapterView.OnItemClickListener onItemClickListener)
	{
		Dialog listDialog = new Dialog(activity);
		listDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		listDialog.setCancelable(false);
		listDialog.setContentView(R.layout.listdialog);
		
		Typeface font=Typeface.createFromAsset(activity.getAssets(), "arial.ttf");
		TextView tv = (TextView)listDialog.findViewById(R.id.radioListDialogTitleTV);
		if(title != null)
		{
			tv.setText(title);
			tv.setTypeface(font, Typeface.NORMAL);
			tv.setTextSize(18);
			tv.setTextColor(Color.WHITE);
		}
		else
		{
			// With no title, the title view is hidden and shrunk to 1 pixel high, so the list
			// starts at the top of the dialog.
			tv.setVisibility(TextView.INVISIBLE);
			LinearLayout.LayoutParams paramsLL = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
			paramsLL.setMargins(0, 0, 0, 0);
			tv.setLayoutParams(paramsLL); 
		}
		ListView lv = (ListView)listDialog.findViewById(R.id.listView);
		HelperArrayAdapter arrAd = new HelperArrayAdapter(activity,
		        android.R.layout.simple_list_item_1, values);
		
		lv.setAdapter(arrAd);
		lv.setOnItemClickListener(onItemClickListener);
		lv.setTag(listDialog);
		
		listDialog.show();
	}
}
