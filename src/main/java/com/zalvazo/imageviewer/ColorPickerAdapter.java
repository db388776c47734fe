/*
 * Supplies the rows of a color picker list and sets the app's shared theme colors from a chosen
 * color number. getView shows a centered dot in each row, tinted with one of seventeen colors, and
 * shows "-" at position 0 in place of the dot. applyThemeColors maps ids 1 to 17 to a primary and
 * darker color pair, and each id uses the same primary color as the list row at that position. A
 * picked row position can therefore be passed straight in as the color id.
 */
package com.zalvazo.imageviewer;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class ColorPickerAdapter extends ArrayAdapter<String> {
	
	Context context;
	/**
	 * The layout inflated for new rows in getView; it must contain a TextView with id
	 * android.R.id.text1.
	 */
	int layoutResId;
	String items[] = null;

	/**
	 * Static, so every caller sees the same pair; both start as "#000000" and only
	 * applyThemeColors changes them.
	 */
	public static String primaryColor = "#000000";
	public static String darkColor = "#000000";

	public ColorPickerAdapter(Context context, int resource, String[] items) {
		super(context, resource, items);
		this.context = context;
		this.layoutResId = resource;
		this.items = items;
	}
		
	/**
	 * Sets both shared colors for ids 1 to 17; for example, id 3 gives primary "#1E88E5" and dark
	 * "#1565C0". Any other id, including 0 for the "-" row, falls to default and keeps the current
	 * values.
	 */
	public static void applyThemeColors(int colorId) {
		switch (colorId) {
			case 1:
				primaryColor = "#455A64";  darkColor = "#37474F"; break;  // blue grey
			case 2:
				primaryColor = "#3949AB";  darkColor = "#283593"; break;  // indigo
			case 3:
				primaryColor = "#1E88E5";  darkColor = "#1565C0"; break;  // blue
			case 4:
				primaryColor = "#039BE5";  darkColor = "#0277BD"; break;  // light blue
			case 5:
				primaryColor = "#00ACC1";  darkColor = "#00838F"; break;  // cyan
			case 6:
				primaryColor = "#00897B";  darkColor = "#00695C"; break;  // teal
			case 7:
				primaryColor = "#43A047";  darkColor = "#2E7D32"; break;  // green
			case 8:
				primaryColor = "#7CB342";  darkColor = "#558B2F"; break;  // light green
			case 9:
				primaryColor = "#C0CA33";  darkColor = "#9E9D24"; break;  // lime
			case 10:
				primaryColor = "#FDD835";  darkColor = "#F9A825"; break;  // yellow
			case 11:
				primaryColor = "#FFB300";  darkColor = "#FF8F00"; break;  // amber
			case 12:
				primaryColor = "#FB8C00";  darkColor = "#EF6C00"; break;  // orange 
			case 13:
				primaryColor = "#F4511E";  darkColor = "#D84315"; break;
			case 14:
				primaryColor = "#D81B60";  darkColor = "#AD1457"; break;  // pink
			case 15:
				primaryColor = "#E53935";  darkColor = "#C62828"; break;  // red
			case 16:
				primaryColor = "#8E24AA";  darkColor = "#6A1B9A"; break;  // purple
			case 17:
				primaryColor = "#5E35B1";  darkColor = "#4527A0"; break;  // deep purple
			default:
				break;
		}
	}

    /**
     * Inflates the constructor's layout only when no recycled view is passed in; otherwise the
     * recycled row is rewritten in place.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
                
        if (convertView == null) {
        	LayoutInflater inflater = (LayoutInflater) context
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(layoutResId, parent, false);
        } else {
        	view = convertView;
        }
        
        TextView text = view.findViewById(android.R.id.text1);
        text.setGravity(Gravity.CENTER);
        
        // Every row starts as a dot; position 0 then replaces it with "-" and gets no tint of its
        // own.
        text.setText("●");
        
        if (position == 0) { text.setText("-"); }
        // Each row's tint equals the primary color that applyThemeColors sets for the same number;
        // for example, position 6 and case 6 both use "#00897B".
        if (position == 1) {text.setTextColor(Color.parseColor("#455A64")); }
        if (position == 2) {text.setTextColor(Color.parseColor("#3949AB")); }
        if (position == 3) {text.setTextColor(Color.parseColor("#1E88E5")); }
        if (position == 4) {text.setTextColor(Color.parseColor("#039BE5")); }
        if (position == 5) {text.setTextColor(Color.parseColor("#00ACC1")); }
        if (position == 6) {text.setTextColor(Color.parseColor("#00897B")); }
        if (position == 7) {text.setTextColor(Color.parseColor("#43A047")); }
        if (position == 8) {text.setTextColor(Color.parseColor("#7CB342")); }
        if (position == 9) {text.setTextColor(Color.parseColor("#C0CA33")); }
        if (position == 10) {text.setTextColor(Color.parseColor("#FDD835")); }
        if (position == 11) {text.setTextColor(Color.parseColor("#FFB300")); }
        if (position == 12) {text.setTextColor(Color.parseColor("#FB8C00")); }
        if (position == 13) {text.setTextColor(Color.parseColor("#F4511E")); }
        if (position == 14) {text.setTextColor(Color.parseColor("#D81B60")); }
        if (position == 15) {text.setTextColor(Color.parseColor("#E53935")); }
        if (position == 16) {text.setTextColor(Color.parseColor("#8E24AA")); }
        if (position == 17) {text.setTextColor(Color.parseColor("#5E35B1")); }

        return view;
    }
}
