/*
 * A RelativeLayout subclass that adds no behaviour of its own: each of its three constructors
 * passes its arguments unchanged to the matching RelativeLayout constructor.
 */
package com.lanbetro.prive.uihelpers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class FullWidthRelativeLayout extends RelativeLayout
{
	public FullWidthRelativeLayout(Context context)
	{
		super(context);
	}

	public FullWidthRelativeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public FullWidthRelativeLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
}
