// Plain stand-in for the support library's GridLayoutManager (not served here): it keeps the
// span count; it lays out no items.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager
{
	private int spanCount;

	public GridLayoutManager(Context context, int spanCount)
	{
		setSpanCount(spanCount);
	}

	public void setSpanCount(int spanCount)
	{
		this.spanCount = spanCount;
	}

	public int getSpanCount()
	{
		return spanCount;
	}
}
