package com.lanralor.mobile.view;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.util.TypedValue;

import com.lanralor.mobile.res.ColorIds;

/**
 * Object used to draw the counter on image/media icons within the media grid.
 */
public class CounterDrawable extends ShapeDrawable
{
    /**
     * The application resources.
     */
    private final Resources resources;

    /**
     * The drawing bounds.
     */
    private Rect  bounds;

    /**
     * The label text.
     */
    private String text;

    /**
     * The text field paint.
     */
    private final Paint textPaint;

    /**
     * The background paint
     */
    private final Paint backgroundPaint;

    /**
     * Color used when the current media list is not complete.
     */
    private int idleColor = Color.rgb(135, 153, 188);

    /**
     * A flag indicating whether the list is complete.
     */
    private boolean completed;

    /**
     * Constructor which creates the counter object and its paint objects.
     */
    public CounterDrawable(String text, boolean completed, Resources resources)
    {
        this.resources = resources;
        this.completed = completed;

        this.text = text;

        this.textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        // 14 sp scales with the user's font size setting as well as screen density.
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, resources.getDisplayMetrics()));
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setStyle(Paint.Style.FILL);

        this.backgroundPaint = new Paint();
        backgroundPaint.setColor(resources.getColor(ColorIds.counterBackground));
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setStrokeWidth(10.0f);
    }

    /**
     * Sets the completion status.
     *
     * @param completed A completion flag.
     */
    public void setCompleted(boolean completed)
    {
        // Does not invalidate; the new color appears on the next redraw, e.g. one triggered by
        // setText.
        this.completed = completed;
    }

    /**
     * Set the value for this label.
     *
     * @param text The label text value.
     */
    public void setText(String text)
    {
        this.text = text;
        this.invalidateSelf();
    }

    /*
     * (non-Javadoc)
     * @see android.graphics.drawable.ShapeDrawable#draw(android.graphics.Canvas) Draws the counter.
     */
    @Override
    public void draw(Canvas canvas)
    {
        // 5 dp corner radius and 4 dp padding, converted for the current density on each draw.
        float roundAmount = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, resources.getDisplayMetrics());
        float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, resources.getDisplayMetrics());

        // Requires setBounds(Rect) to have been called first, since that is the only place bounds
        // is set.
        RectF tempBound = new RectF(bounds);

        if (this.completed)
        {
            // Completed lists draw on green and others on idleColor, so this always replaces the
            // color set in the constructor.
            this.backgroundPaint.setColor(Color.rgb(0, 180, 0));
        }
        else
        {
            this.backgroundPaint.setColor(this.idleColor);
        }

        Rect textBounds = new Rect();
        this.textPaint.getTextBounds(text, 0, text.length(), textBounds);
        // When a "count/min" label is too wide, the part after the slash is dropped first, e.g.
        // "12/20" becomes "12". This changes the stored text, so later draws keep the shorter
        // value until setText is called.
        if (textBounds.width() + padding > tempBound.width() && this.text.contains("/"))
        {
            this.text = this.text.split("/")[0];
        }

        this.textPaint.getTextBounds(text, 0, text.length(), textBounds);

        boolean truncated = false;

        // Characters are then removed from the end one at a time until the text plus padding fits
        // the bounds.
        while (textBounds.width() + padding > tempBound.width())
        {
            this.text = this.text.substring(0, this.text.length() - 1);
            this.textPaint.getTextBounds(this.text + "\u2026", 0, this.text.length(), textBounds);
            truncated = true;
        }

        if (truncated)
        {
            // The ellipsis is added only after trimming, and it is stored in text as well.
            this.text = this.text + "\u2026";
        }

        canvas.drawRoundRect(tempBound, roundAmount, roundAmount, this.backgroundPaint);
        // Align.CENTER centres the text on x, and the baseline sits at three quarters of the
        // height, e.g. a height of 40 puts it at y = 30.
        canvas.drawText(text, getIntrinsicWidth() * 0.5f, getIntrinsicHeight() * 0.75f, this.textPaint);
    }

    /*
     * (non-Javadoc)
     * @see android.graphics.drawable.Drawable#setBounds(android.graphics.Rect) Set the bounds of the drawable.
     */
    @Override
    public void setBounds(Rect bounds)
    {
        this.bounds = bounds;
        // Intrinsic size is top+bottom and left+right, so for bounds starting at 0 it equals the
        // real size, e.g. (0,0,60,40) gives 60×40.
        setIntrinsicHeight(Math.abs(bounds.top + bounds.bottom));
        setIntrinsicWidth(Math.abs(bounds.right + bounds.left));
        super.setBounds(bounds);
    }
}
