// Plain stand-in for the support library's RecyclerView (not served here): it holds an adapter
// and a layout manager, and tells the layout manager when the view is attached to and detached
// from its window. It lays out no items.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup
{
	private Adapter adapter;
	private LayoutManager layout;
	private final Recycler recycler = new Recycler();

	public RecyclerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public RecyclerView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public RecyclerView(Context context)
	{
		this(context, null);
	}

	public void setAdapter(Adapter adapter)
	{
		this.adapter = adapter;
	}

	public Adapter getAdapter()
	{
		return adapter;
	}

	public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews)
	{
		this.adapter = adapter;
	}

	public void setLayoutManager(LayoutManager layout)
	{
		this.layout = layout;
	}

	public LayoutManager getLayoutManager()
	{
		return layout;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (layout != null)
		{
			layout.onAttachedToWindow(this);
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if (layout != null)
		{
			layout.onDetachedFromWindow(this, recycler);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
	}

	public abstract static class Adapter
	{
	}

	public final static class Recycler
	{
	}

	public abstract static class LayoutManager
	{
		public void onAttachedToWindow(RecyclerView view)
		{
		}

		public void onDetachedFromWindow(RecyclerView view, Recycler recycler)
		{
		}
	}
}
