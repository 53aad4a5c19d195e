/*
 * Fills the helper list: for each position it inflates a listrowhelper row, finds the HelperItem
 * whose sequence equals the position, and sets the title and up to two icons after the email icon.
 * A row with no matching helper, or with helperId 0, becomes the tinted add-helper row with all
 * icons hidden. The telephone and SMS icons are placed in that order, so SMS moves into the first
 * slot when auto-call is off. The backing list is the HelperListView's helperList.
 */
package com.pridalor.mobiledefense;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridalor.nm_common_android.model.HelperItem;
import com.pridalor.nm_common_android.util.CmnLib;

public class HelperListAdapter extends ArrayAdapter<HelperItem> {
	Activity activity;
	Typeface font;
	Typeface bldFont;
	int displayWidth;
	HelperListView helperListView;

	public HelperListAdapter(Activity activity, HelperListView helperListView) {
		super(activity, R.layout.listrowalert, helperListView.helperList);
		this.activity = activity;
		this.font = Typeface.createFromAsset(activity.getAssets(), "arial.ttf");
		this.bldFont = Typeface.createFromAsset(activity.getAssets(), "ariblk.ttf");
        Display display = activity.getWindowManager().getDefaultDisplay();
        this.displayWidth = CmnLib.getWidth(display);
        this.helperListView = helperListView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = activity.getLayoutInflater();
		View row = null;
		try{
			row = inflater.inflate(R.layout.listrowhelper, parent, false);
 
			// get helper for this row
			HelperItem helper = null;
			// Rows are matched by the sequence field, not by list index; with duplicate sequences
			// the first match wins.
			for (HelperItem h: helperListView.helperList) {
				if (h.sequence == position) {
					helper = h;
					break;
				}
			}
			
			TextView titleTV = (TextView) row.findViewById(R.id.helperListTitleTV);
			ImageView emailIV = (ImageView) row.findViewById(R.id.helperEmailIV);
			ImageView oneIV = (ImageView) row.findViewById(R.id.helperList1IV);
			ImageView twoIV = (ImageView) row.findViewById(R.id.helperList2IV);
			RelativeLayout rowRL = (RelativeLayout) row.findViewById(R.id.helperListRowRL);
			
		    titleTV.setTypeface(font, Typeface.BOLD);
		    
		    // A null helper covers positions that no item's sequence matches.
		    if (helper == null || helper.helperId == 0) { // the add new helper row
		    	rowRL.setBackgroundColor(activity.getResources().getColor(R.color.helperAddRow));
		    	emailIV.setVisibility(View.INVISIBLE);
		    	oneIV.setVisibility(View.INVISIBLE);
		    	twoIV.setVisibility(View.INVISIBLE);
		    	titleTV.setText(getContext().getString(R.string.helpersAdditionalHelperStr));
		    }
		    else {
		    	rowRL.setBackgroundColor(Color.WHITE);
		    	titleTV.setText(helper.firstName + " " + helper.lastName);
		    	emailIV.setVisibility(View.VISIBLE);
		    	RelativeLayout.LayoutParams params;
		    	// Cases: auto-call with SMS puts the phone in slot one and SMS in slot two; SMS
		    	// alone puts SMS in slot one; auto-call alone hides slot two; with neither, slots
		    	// one and two are both hidden.
		    	if (helper.autoCall) {
			    	oneIV.setVisibility(View.VISIBLE);
			    	oneIV.setImageResource(R.drawable.helper_telephone);
			    	params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			    	// A 10 dp left gap, converted to pixels, sits to the right of the email icon.
			    	params.setMargins(CmnLib.converDpToPixel(helperListView.getActivity(), 10),0,0,0);
                    params.addRule(RelativeLayout.RIGHT_OF, R.id.helperEmailIV);
                    oneIV.setLayoutParams(params);
		    	}
		    	else {
			    	oneIV.setVisibility(View.INVISIBLE);
		    		// New params without a RIGHT_OF rule drop any placement beside the email icon.
		    		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			    	params.setMargins(0,0,0,0);
                    oneIV.setLayoutParams(params);
		    	}

		    	if (helper.sendTextMessage) {
			    	if (helper.autoCall) {
				    	twoIV.setVisibility(View.VISIBLE);
				    	twoIV.setImageResource(R.drawable.helper_sms);
				    	params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				    	params.setMargins(CmnLib.converDpToPixel(helperListView.getActivity(), 10),0,0,0);
	                    params.addRule(RelativeLayout.RIGHT_OF, R.id.helperList1IV);
	                    twoIV.setLayoutParams(params);
			    	}
			    	else {
				    	oneIV.setVisibility(View.VISIBLE);
				    	oneIV.setImageResource(R.drawable.helper_sms);
				    	params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				    	params.setMargins(CmnLib.converDpToPixel(helperListView.getActivity(), 10),0,0,0);
	                    params.addRule(RelativeLayout.RIGHT_OF, R.id.helperEmailIV);
	                    oneIV.setLayoutParams(params);
			    	}
		    	}
		    	else {
		    		twoIV.setVisibility(View.INVISIBLE);
		    		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			    	params.setMargins(0,0,0,0);
                    twoIV.setLayoutParams(params);
		    	}
		    }
		}
		catch(Throwable t) {
		}
 
		// Any Throwable above is swallowed, so this may return a partly filled row, or null if
		// inflation itself failed.
		return row;
	}
}
