package com.zalvazo.imageviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

// The label above each edit slider in the viewer layout; it shows text only.
public class DisabledTextView extends TextView {

	public DisabledTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
