/*
 * A ViewPager whose touch interception swallows any IllegalArgumentException thrown by the base
 * pager, printing the stack trace and declining to intercept, so the event is left for the child
 * views.
 */
package com.peltazo.blackbox.ui.controls;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class HackyViewPager extends ViewPager
{
	public HackyViewPager(Context context)
	{
		super(context);
	}

	public HackyViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		boolean result = false;

		try {
			result = super.onInterceptTouchEvent(ev);
		} catch( IllegalArgumentException e ) {
			// ignore touch events the pager fails to handle
			e.printStackTrace();
			return false;
		}
		return result;
	}
}
