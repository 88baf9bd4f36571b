package com.lanralor.mobile.view;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A decorator which creates dividers for row views within a list.
 */
public class ListDividerDecoration extends RecyclerView.ItemDecoration
{
	/**
	 * The divider for vertical lists.
	 */
	private Drawable divider;

	/**
	 * The boundaries for the divider.
	 */
	private Rect dividerBounds;

	/**
	 * Draws the divider below every child of the list.
	 */
	@Override
	public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state)
	{
		int childCount = parent.getLayoutManager().getChildCount();

		if (childCount > 0)
		{
			// The divider and its left and right edges are set up only once, on the first draw
			// that has children. Later changes to width or padding do not move them.
			if (this.divider == null)
			{
				// The drawable comes from the theme's listDivider attribute, and its intrinsic
				// height sets the thickness of each divider.
				TypedArray a = parent.getContext().obtainStyledAttributes(new int[]{android.R.attr.listDivider});
				this.divider = a.getDrawable(0);
				a.recycle();

				this.dividerBounds = new Rect();
				this.dividerBounds.top = 0;
				this.dividerBounds.bottom = this.divider.getIntrinsicHeight();
				this.dividerBounds.left = parent.getPaddingLeft();
				this.dividerBounds.right = parent.getWidth() - parent.getPaddingRight();

				this.divider.setBounds(this.dividerBounds);
			}

			for (int i = 0; i < childCount; i++)
			{
				View child = parent.getLayoutManager().getChildAt(i);
				// Each divider sits just below its child, shifted by its rounded translationY and
				// faded by its alpha scaled to 0–255, e.g. 0.5 gives 128.
				this.dividerBounds.top = child.getBottom() + Math.round(androidx.core.view.ViewCompat.getTranslationY(child));
				float alpha = androidx.core.view.ViewCompat.getAlpha(child);
				this.divider.setAlpha(Math.round(alpha * 255));
				this.dividerBounds.bottom = this.dividerBounds.top + this.divider.getIntrinsicHeight();
				this.divider.setBounds(this.dividerBounds);
				this.divider.draw(c);
			}
		}

		super.onDrawOver(c, parent, state);
	}
}
