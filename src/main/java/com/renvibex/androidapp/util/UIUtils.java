/*
 * Static helpers for views and screens: API-level checks, absolute view coordinates, touch-area
 * enlargement, dp-to-pixel conversion, tablet and orientation detection, and text formatting of
 * validity patterns, timeslots and search matches. The methods keep no state; isTablet feeds
 * getGAVar and getTimeFromTimeslot feeds getTimeFromNRStep, while the rest work independently.
 */
package com.renvibex.androidapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.util.TypedValue;
import android.view.Display;
import android.view.TouchDelegate;
import android.view.View;

import com.renvibex.androidapp.R;
import com.renvibex.androidlib.model.TFTNotificationRegistration;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UIUtils {

	/**
	 * True from API level 11 upward.
	 */
	public static boolean isHoneycombOrSuperior() {
		return Build.VERSION.SDK_INT >= 11;
	}

	/**
	 * True from API level 8 upward.
	 */
	public static boolean isFroyoOrSuperior() {
		return Build.VERSION.SDK_INT >= 8;
	}

	/**
	 * Adds the view's getX (which includes translation) to that of each ancestor while the parent
	 * is a View, giving an x relative to the root view rather than to the screen.
	 */
	public static int findRawX(View v) {
		int x = (int) v.getX();
		View view = v;
		while ((view.getParent() != null) && (view.getParent() instanceof View)) { 
			view = (View) view.getParent();
			x += (int) view.getX();
		}

		return x;
	}

	/**
	 * Same parent-chain sum as findRawX on the y axis.
	 */
	public static int findRawY(View v) {
		int y = (int) v.getY();
		View view = v;
		while ((view.getParent() != null) && (view.getParent() instanceof View)) {
			view = (View) view.getParent();
			y += (int) view.getY();
		}

		return y;
	}

	/**
	 * Enlarges the touchable area of view by moreTouchInDp on every side and installs it as the
	 * TouchDelegate of touchingItem. The hit rect is in view's parent coordinates, so touchingItem
	 * has to be that parent for the area to line up, and setting a delegate replaces any earlier
	 * one on touchingItem.
	 */
	public static void changeTouchDelegate(final View view, final View touchingItem, final int moreTouchInDp) {
		if (touchingItem != null && view != null) {
			// Posting defers the work until after layout; before that getHitRect would return an
			// empty rect.
			touchingItem.post(new Runnable() {

				@Override
				public void run() {
					Rect r = new Rect();
					view.getHitRect(r);
					
					Resources res = view.getContext().getResources(); 
					int sizeInPixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, moreTouchInDp, res.getDisplayMetrics() );   

					r.inset(-sizeInPixel, -sizeInPixel);
		
					TouchDelegate touchDelegate = new TouchDelegate(r, view);
					touchingItem.setTouchDelegate(touchDelegate);
				}
			});
		}
	}


	/**
	 * Multiplies by density and adds 0.5 so the int cast rounds: 3dp at density 1.5 is 4.5, plus
	 * 0.5 gives 5 px.
	 */
	public static int dipToPx(Resources resources, float scaleDP) {
		float scale = resources.getDisplayMetrics().density;

		return (int) (scaleDP * scale + 0.5f);
	}

	/**
	 * Screen related operations.
	 */
	public static boolean isHoneycomb() {
		// Can use static final constants like HONEYCOMB, declared in later versions
		// of the OS since they are inlined at compile time. This is guaranteed behavior.
		return Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB
				|| Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR1
				|| Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR2;
	}

	/**
	 * A null context returns false. Otherwise the device counts as a tablet when the screen size
	 * class is at least XLARGE (4), or, from API 13, when the smallest width is 600dp or more.
	 */
	public static boolean isTablet(Context context) {
		boolean xlarge = false;
		if(context != null){
			boolean isAtLeastSIN = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;
			xlarge = (context.getResources().getConfiguration().screenLayout
					& Configuration.SCREENLAYOUT_SIZE_MASK) >= 4;
			if (isAtLeastSIN) {			
				xlarge =  xlarge || context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
			}
		}	
		return xlarge;
	}

	public static boolean isInLandscapeMode(Activity activity) {
		return getScreenOrientation(activity) == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static int getScreenHeight(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		
		return display.getHeight(); 
	}

	public static int getScreenWidth(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		
		return display.getWidth(); 
	}

	/**
	 * Decides from the raw display width and height rather than the configuration: equal sizes
	 * give ORIENTATION_SQUARE, narrower than tall gives portrait, anything else landscape.
	 */
	public static int getScreenOrientation(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		int orientation = Configuration.ORIENTATION_UNDEFINED;

		if(display.getWidth() == display.getHeight()) {
			orientation = Configuration.ORIENTATION_SQUARE;
		} else {
			if(display.getWidth() < display.getHeight()) {
				orientation = Configuration.ORIENTATION_PORTRAIT;
			} else { 
				orientation = Configuration.ORIENTATION_LANDSCAPE;
			}
		}
		
		return orientation;
	}

	/**
	 * Returns "tablet" or "smartphone" through isTablet, defaulting to "smartphone" for a null
	 * context.
	 */
	public static String getGAVar(Context c) {
		String gaVar = "smartphone";

		if (c != null)
			gaVar = isTablet(c) ? "tablet" : "smartphone";

		return gaVar;
	}
	
	/**
	 * Each '1' at position i of the pattern adds the i-th entry of days_of_week; the pattern must
	 * be no longer than that array. If the array starts with Monday, "1100100" yields "Mon, Tue,
	 * Fri", and the last comma is then turned into " &" to give "Mon, Tue & Fri".
	 */
	public static String getDaysFromValidityPattern(Resources res, String validityPatterns) {
		String[] daysOfWeek = res.getStringArray(R.array.days_of_week);

		StringBuffer days = new StringBuffer();

		for (int i = 0; i < validityPatterns.length(); i++) {
			if (validityPatterns.charAt(i) == '1') {
				if (days.length() > 0)
					days.append(", ");

				days.append(daysOfWeek[i]);
			}
		}

		// replace last ',' by '&'
		int comma = days.lastIndexOf(",");
		if (comma != -1)
			days.replace(comma, comma+1, " &");

		return days.toString();
	}

	public static String formatDate(String format, Date date) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
		
		return simpleDateFormat.format(date);
	}

	/**
	 * Parses "HH:mm:ss" and renders on-the-hour times as "08h" and others as "08h30". On a parse
	 * failure it prints the stack trace and returns null.
	 */
	public static String getTimeFromTimeslot(Resources res, String timeslot) {
		String hour = null;

		try {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
			Date date = simpleDateFormat.parse(timeslot);
			hour = formatDate("HH:mm", date);

			if (hour.endsWith("00")) {
				hour = hour.split(":")[0] + "h";
			} else {
				hour = hour.replace(":", "h");
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return hour;
	}

	/**
	 * Joins begin and end with the localized general_and string when an end timeslot is set, as in
	 * "08h and 09h30"; otherwise returns the begin time alone.
	 */
	public static String getTimeFromNRStep(Resources res, TFTNotificationRegistration notifStep) {
		String beginHour = getTimeFromTimeslot(res, notifStep.getBeginTimeslot());
		String endHour = notifStep.getEndTimeslot();

		if (endHour != null && endHour.length() > 0) {
			return beginHour + " " + res.getString(R.string.general_and) + " " + getTimeFromTimeslot(res, notifStep.getEndTimeslot());
		}

		return beginHour;
	}

	/**
	 * transform an array of String into an Array of Int
	 * @param stringArray the values to parse
	 * @param size minimum length of the result, padded with 0
	 * @return the parsed values
	 */
	public static int[] stringArrayToIntArray(String[] stringArray, int size) {
		// The array is at least size long; when the input is longer no padding happens, and any
		// non-numeric entry throws NumberFormatException.
		int[] res = new int[Math.max(stringArray.length, size)];
		int i;

		for (i = 0; i < stringArray.length; ++i) {
			res[i] = Integer.parseInt(stringArray[i]);
		}
				
		for (; i < size; ++i) {
			res[i] = 0;
		}
		
		return res;
	}

	/**
	 * method to bold a String
	 * @param initialString the text to search in
	 * @param stringToBold the sequence to wrap in bold tags
	 * @return the text with the first match wrapped in bold tags
	 */
	public static String boldSequence (String initialString, String stringToBold){
		String result = "";
		int indexStart = 0;
		int indexEnd = 0;
		//special treatment for Saint/St
		if(stringToBold.matches("st")&&initialString.toLowerCase().contains("saint")){
			stringToBold="saint";
		}		
		String initStringLower = (initialString.toString()).toLowerCase();
		// Matching is case-insensitive, but the substrings are cut from the original string so the
		// output keeps its case.
		indexStart = initStringLower.indexOf((stringToBold.toString()).toLowerCase());
		indexEnd = indexStart + stringToBold.length();
		if(indexStart != -1 && indexEnd != -1){
			result = (initialString.toString()).substring(0, indexStart)+"<b>"+
					(initialString.toString()).substring(indexStart,indexEnd)+"</b>"+(initialString.toString()).substring(indexEnd);
		}
		else result = initialString;
		return result;
	}

	/**
	 * Lowercases the whole string before uppercasing the first char, so "PARIS" becomes "Paris";
	 * an empty string throws StringIndexOutOfBoundsException.
	 */
	public static String capitalizeFirstLetter(String aString) {	
		aString = aString.toLowerCase();
		
		return Character.toString(aString.charAt(0)).toUpperCase()+ aString.substring(1);
	}
}
