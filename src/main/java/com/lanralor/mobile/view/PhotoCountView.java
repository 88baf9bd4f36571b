package com.lanralor.mobile.view;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * This view displays the total photo count for a collection of related photos.
 */
public final class PhotoCountView extends androidx.appcompat.widget.AppCompatButton
{
    public ArrayList<String> labels;
    public ArrayList<HashMap<String, Object>> entries;
    public int selectedIndex;
    public Boolean  isComplete = false;

    /**
     * Constructor which sets the context of the view.
     * @param context The current context.
     */
    public PhotoCountView(Context context)
    {
        super(context);
    }

    /**
     * Gets the photo count at a given index.
     * @param index The index into the table.
     * @return The photo count at the given index.
     */
    public String photoCountAt(int index)
    {
        // A negative index means the current text. It is looked up in labels first as getText()
        // returns it, then lowercased with the English locale, e.g. "Front" matches "front". If
        // nothing matches, the method returns null.
        int safeIndex = index >= 0 ? index : this.labels.indexOf(this.getText());
        if (safeIndex < 0)
        {
            safeIndex = this.labels.indexOf(this.getText().toString().toLowerCase(Locale.ENGLISH));
        }
        if (safeIndex < 0)
        {
            return null;
        }
        HashMap<String, Object> item = this.entries != null ? this.entries.get(safeIndex) : null;
        // Returns the string "null", not null, when entries or the entry is null; a missing key
        // also prints "null".
        return item != null ? String.valueOf(item.get("PHOTO_COUNT")) : "null";
    }

    /**
     * Gets the minimum photo count at a given index.
     * @param index The index into the table.
     * @return The minimum photo count at the given index.
     */
    public String minPhotoCountAt(int index)
    {
        int safeIndex = index >= 0 ? index : this.labels.indexOf(this.getText());
        if (safeIndex < 0)
        {
            safeIndex = this.labels.indexOf(this.getText().toString().toLowerCase(Locale.ENGLISH));
        }
        if (safeIndex < 0)
        {
            return null;
        }
        // Unlike photoCountAt, a null entries list gives a null result here.
        Integer count = this.entries != null ? (Integer) this.entries.get(safeIndex).get("PHOTO_COUNT_MIN") : null;
        return count != null ? String.valueOf(count) : null;
    }

    /**
     * Updates the photo count at a given index.
     * @param count The new photo count.
     * @param index The index of the count to set.
     */
    public void updateCount(int count, int index)
    {
        this.updateCounts(count, null, index);
    }

    /**
     * Updates the photo counts at a given index.
     * @param count The new photo count.
     * @param minCount The minimum photo count.
     * @param index The index of the count to set.
     */
    public void updateCounts(Integer count, Integer minCount, int index)
    {
        // Uses the same lookup as photoCountAt; an unmatched index leaves the entries and the
        // counter unchanged.
        int safeIndex = index >= 0 ? index : this.labels.indexOf(this.getText());
        if (safeIndex < 0)
        {
            safeIndex = this.labels.indexOf(this.getText().toString().toLowerCase(Locale.ENGLISH));
        }
        if (safeIndex < 0)
        {
            return;
        }
        HashMap<String, Object> entry = this.entries != null ? this.entries.get(safeIndex) : null;
        Integer maxPhotos = null;
        if (entry != null)
        {
            // count is stored even when null. minCount is stored only when given, so updateCount
            // keeps the existing minimum.
            entry.put("PHOTO_COUNT", count);
            if(minCount != null)
            {
                entry.put("PHOTO_COUNT_MIN", minCount);
            }
            maxPhotos = (Integer)entry.get("MAX_PHOTOS");
        }
        // Completion changes only when both values are given: count must reach minCount and must
        // not exceed MAX_PHOTOS when that is set. Once the minimum is reached the label shows the
        // maximum, e.g. count 5, min 3, max 8 shows "5/8", while count 2 shows "2/3".
        if(minCount != null && count != null)
        {
            setCompleted(count >= minCount && (maxPhotos == null || count <= maxPhotos));
            if(maxPhotos != null && count >= minCount)
            {
                minCount = maxPhotos;
            }
        }
        CounterDrawable drawable = this.getCounter();
        if (drawable != null)
        {
            StringBuilder str = new StringBuilder();
            str.append(count);
            // Without minCount the label is only the count, e.g. "4".
            if(minCount != null)
            {
                str.append("/");
                str.append(minCount);
            }

            drawable.setText(str.toString());
        }
    }

    /**
     * Gets the current photo count.
     *
     * @return An integer representing the photo count.
     */
    public String getCount()
    {
        return this.photoCountAt(-1);
    }

    /**
     * Gets the display counter object that is drawn as a compound drawable at the end of the text view.
     *
     * @return The counter object currently used by this view.
     */
    public CounterDrawable getCounter()
    {
        // Index 2 is the end (right-hand) compound drawable. It must be a CounterDrawable or null,
        // or the cast throws.
        return (CounterDrawable) this.getCompoundDrawables()[2];
    }

    /**
     * Sets the progress color state to completed or not;
     *
     * @param complete True if the progress is complete, false otherwise.
     */
    public void setCompleted(boolean complete)
    {
        CounterDrawable counter = this.getCounter();
        if (counter != null)
        {
            counter.setCompleted(complete);
        }
    }

    /**
     * Sets the photo count for the current state.
     */
    public void setCount(int count)
    {
        this.updateCount(count, -1);
    }
}
