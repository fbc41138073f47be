package com.fenvavio.NourMarMusic;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that detaches its adapter from the view when it is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView
{
	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context)
	{
		super(context);
	}

	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		// detach the adapter
		swapAdapter(null, true);
	}
}
