/*
 * Builds each row of the alert list from the filtered list held by an AlertListView, using one row
 * layout for normal alerts and another for the entry flagged moreAlertsItem. getView fills a
 * normal row with a thumbnail loaded through the view's image manager, a status badge, the title,
 * the text, the creation time and an expiry phrase from getExpiredString. getExpiredString gives a
 * full date for far expiries, a count of days, hours or minutes for near ones, and an empty string
 * for past ones. Any failure while filling a row is swallowed, so a row can come back partly
 * filled.
 */
package com.pridalor.nm_common_android.view;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridalor.mobiledefense.R;
import com.pridalor.nm_common_android.model.AlertItem;
import com.pridalor.nm_common_android.model.CmnConstants;
import com.pridalor.nm_common_android.model.Types;
import com.pridalor.nm_common_android.util.CmnLib;
import com.novoda.imageloader.core.model.ImageTag;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Each row is rebuilt from the AlertItem at its position on every getView call, so nothing
 * row-specific is cached in the adapter.
 */
public class AlertListAdapter extends ArrayAdapter<AlertItem> {
    Activity activity;
    Typeface font;
    /**
     * Taken once from the default display at construction, so a later rotation does not change it.
     */
    int displayWidth;
    AlertListView alertListView;
    /**
     * Both formats use Locale.US, so month digits and the AM/PM marker ignore the device locale;
     * this one pads the month to two digits, leaves the day unpadded and uses a 12-hour clock.
     */
    SimpleDateFormat mdyFormat;
    /**
     * Date-only form, used by getExpiredString for expiries more than seven days away.
     */
    SimpleDateFormat mdyNoHourFormat;

    public AlertListAdapter(Activity activityArg, AlertListView alertListViewArg) {
        // The base adapter is built over the same list object that getView indexes, so getCount
        // and the rows agree as long as alertListView keeps that list.
        super(activityArg, R.layout.listrowalert, alertListViewArg.filteredAlertList);
        activity = activityArg;
        // The typeface is created once here and shared by every TextView of every row, instead of
        // being reloaded from assets for each row.
        font = Typeface.createFromAsset(activity.getAssets(), "arial.ttf");

        Display display = activity.getWindowManager().getDefaultDisplay();
        displayWidth = CmnLib.getWidth(display);

        alertListView = alertListViewArg;

        mdyFormat = new SimpleDateFormat("MM-d-yyyy hh:mm a", Locale.US);
        mdyNoHourFormat = new SimpleDateFormat("MM-d-yyyy", Locale.US);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View row = null;

        // Any Throwable below leaves the row as far as it got; if inflation itself fails, row
        // stays null and null is returned.
        try {
            // convertView is ignored, so every call inflates a new row and no state from a
            // recycled row can leak in.
            row = inflater.inflate(R.layout.listrowalert, parent, false);

            final AlertItem alertItem = alertListView.filteredAlertList.get(position);
            if (!alertItem.moreAlertsItem) {
                ImageView iconIV = (ImageView) row.findViewById(R.id.alertListIconIV);
                ImageView iconStatusIV = (ImageView) row.findViewById(R.id.alertListIconStatusIV);
                TextView titleTV = (TextView) row.findViewById(R.id.alertListTitleTV);
                TextView descTV = (TextView) row.findViewById(R.id.alertListDescTV);
                TextView dateTV = (TextView) row.findViewById(R.id.alertListDateTV);
                TextView expireTV = (TextView) row.findViewById(R.id.alertListExpireTV);

                // The loader reads this tag from the view, so setTag must come before load; the
                // same cache drawable is used for both placeholder resources.
                final ImageTag imageTag = new ImageTag(alertItem.thumbnailUrl, R.drawable.alert_cache_image, R.drawable.alert_cache_image, 67, 100);
                iconIV.setTag(imageTag);
                alertListView.imageManager.getLoader().load(iconIV);

                // icon status
                if (alertItem.status == Types.AlertStatusType.UNREAD) {
                    iconStatusIV.setImageResource(R.drawable.icon_alert_new);

                    // Only read and deleted alerts show a badge, and for them the title is
                    // re-anchored right of it with a 5 dp left and 3 dp top margin.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.RIGHT_OF, R.id.alertListIconStatusIV);
                    params.setMargins(CmnLib.converDpToPixel(alertListView.getActivity(), 5), CmnLib.converDpToPixel(alertListView.getActivity(), 3), 0, 0);
                    titleTV.setLayoutParams(params);
                } else if (alertItem.status == Types.AlertStatusType.DELETED) {
                    iconStatusIV.setImageResource(R.drawable.icon_alert_deleted);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.RIGHT_OF, R.id.alertListIconStatusIV);
                    params.setMargins(CmnLib.converDpToPixel(alertListView.getActivity(), 5), CmnLib.converDpToPixel(alertListView.getActivity(), 3), 0, 0);
                    titleTV.setLayoutParams(params);
                } else {
                    // INVISIBLE rather than GONE keeps the badge's space, and the title keeps the
                    // layout parameters it was inflated with.
                    iconStatusIV.setVisibility(View.INVISIBLE);
                }

                // title
                titleTV.setTypeface(font, Typeface.BOLD);
                titleTV.setText(alertItem.title);

                // desc
                descTV.setTypeface(font);
                descTV.setText(alertItem.text);

                // date
                dateTV.setTypeface(font);
                // createDate must be set; a null here throws, the catch swallows it, and the row
                // is returned without date or expiry text.
                dateTV.setText(mdyFormat.format(alertItem.createDate.getTime()));

                // expire
                if (alertItem.expireDate != null) {
                    // A past expiry yields an empty string, so the expiry line stays blank.
                    String expiredStr = getExpiredString(alertItem.expireDate);
                    if (expiredStr != null) {
                        expireTV.setText(expiredStr);
                    }
                }
                expireTV.setTypeface(font);
            } else {
                // The "more" row reuses the alert layout, only revealing its more text and hiding
                // the share button; the alert fields are never filled.
                final TextView moreTV = (TextView) row.findViewById(R.id.alertListMoreTV);
                moreTV.setVisibility(View.VISIBLE);
                final Button backBtn = (Button) row.findViewById(R.id.alertListShareBtn);
                backBtn.setVisibility(View.INVISIBLE);
            }

        } catch (Throwable tt) {
        }

        return row;
    }

    /**
     * Compares by calendar day, not elapsed time, so an expiry just after midnight tomorrow counts
     * as 1 day even if only minutes remain. For example, day 100 now and day 105 this year gives
     * 5, so "Expires in 5 days.".
     */
    String getExpiredString(Calendar date) {
        String s;
        Calendar now = Calendar.getInstance();
        if (date.getTime().before(now.getTime())) {
            // already expired
            s = "";
        } else {
            // DAY_OF_YEAR of both calendars; a date later than now can only be in the same or a
            // later year, so yearsDiff is never negative here.
            int currentDay = now.get(Calendar.DAY_OF_YEAR);
            int dateDay = date.get(Calendar.DAY_OF_YEAR);
            int daysDiff;
            int yearsDiff = date.get(Calendar.YEAR) - now.get(Calendar.YEAR);
            if (yearsDiff > 0) {
                // A later year counts the rest of this one, then 365 days for each year between;
                // for example, day 360 of 365 now and day 3 next year gives 365 + 3 - 360 = 8, so
                // "Expires on ...".
                daysDiff = now.getActualMaximum(Calendar.DAY_OF_YEAR) + dateDay - currentDay + 365 * (yearsDiff - 1);
            } else {
                 // Same year: plain difference, which is 0 when the expiry falls later today.
                 daysDiff = dateDay - currentDay;
            }
            // Over 7 days shows the date, 1 to 7 days shows a day count, and 0 falls through to
            // hours or minutes.
            if (daysDiff > 7) {
                s = "Expires on " + mdyNoHourFormat.format(date.getTime()) + ".";
            } else if (daysDiff >= 1) {
                if (daysDiff == 1) {
                    s = "Expires in " + daysDiff + " day.";
                } else {
                    s = "Expires in " + daysDiff + " days.";
                }
            } else {
                // Hours truncate, so 9,000,000 ms gives 2 hours.
                double millisecDiff = date.getTimeInMillis() - now.getTimeInMillis();
                if (millisecDiff >= CmnConstants.MILLISECONDS_IN_HOUR) {
                    int hours = (int) (millisecDiff / CmnConstants.MILLISECONDS_IN_HOUR);
                    if (hours == 1) {
                        s = "Expires in " + hours + " hour.";
                    } else {
                        s = "Expires in " + hours + " hours.";
                    }
                } else {
                    // Under one hour the count truncates to minutes, so less than a minute left
                    // reads "Expires in 0 minutes.".
                    int minutes = (int) (millisecDiff / CmnConstants.MILLISECONDS_IN_MINUTE);
                    if (minutes == 1) {
                        s = "Expires in " + minutes + " minute.";
                    } else {
                        s = "Expires in " + minutes + " minutes.";
                    }
                }
            }
        }
        return s;
    }

}
