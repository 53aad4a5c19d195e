/*
 * Array adapter for strings that inflates a fresh listhelperspinner row for every position and
 * shows the item in its txt view with Arial loaded from assets.
 */
package com.pridalor.mobiledefense;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

class HelperArrayAdapter extends ArrayAdapter<String> {
	Context context;
	Typeface font;
	
	public HelperArrayAdapter(Context context, int textViewResourceId, List<String> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		// The font is loaded once per adapter and shared by all rows.
		font = Typeface.createFromAsset(context.getAssets(), "arial.ttf");
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {

		// The cast requires the adapter to be built with an Activity; any other Context throws
		// ClassCastException.
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		View row = inflater.inflate(R.layout.listhelperspinner, parent, false);

        TextView tv = (TextView) row.findViewById(R.id.txt);
        tv.setTypeface(font);
        tv.setText(getItem(position));

        return row;
	}
}
