package io.embrace.android.whether.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Line breaks are Views that simply need to be placed
 * into a specific place in the layout.
 */
public class LineBreak extends View {

	/**
	 * The (Context, AttributeSet) constructor lets layout XML inflate this view.
	 */
	public LineBreak(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
