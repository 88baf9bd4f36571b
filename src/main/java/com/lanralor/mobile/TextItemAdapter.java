/*
 * List adapter that shows a fixed set of strings, marking the positions listed in the header list
 * as a second view type. getView inflates one row layout for both types, disables header rows, and
 * stores an ItemHolder in each view's tag so that recycled views reuse their label.
 */
package com.lanralor.mobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanralor.mobile.res.LayoutIds;

import java.util.ArrayList;

public class TextItemAdapter extends BaseAdapter {

	private ArrayList<String> items = new ArrayList<String>();
    private ArrayList<Integer> headerPositions = new ArrayList<Integer>();

    private LayoutInflater inflater;
	
	public TextItemAdapter(CharSequence[] values, ArrayList<Integer> header, Context ctx) {
		inflater =  (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The caller's list is kept by reference, so later changes to it change which rows count
        // as headers.
        headerPositions = header;
		for(int i = 0; i < values.length; i++)
		{
			addItem(values[i].toString());
		}
	}
	
	/**
	 * Add a new item.
	 * 
	 * @param text the item
	 */
	public void addItem(String text) {
		items.add(text);
		// Notifies on each addition, so the constructor triggers one notification per value.
		this.notifyDataSetChanged();
	}
	
	@Override
	public String getItem(int position) {
		return items.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
    public int getViewTypeCount() {
        // Must cover both values that getItemViewType returns, so that the list only recycles a
        // view into a row of the same type.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // A position found in the header list is type 1, and every other position is type 0.
        if (headerPositions.contains(position)) return 1;
        return 0;
    }
	
	/**
	 * The item view holder.
	 */
	public class ItemHolder extends RecyclerView.ViewHolder {
		TextView label;
		
		public ItemHolder(View itemView) {
			super(itemView);
		}
	}
	
	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder = null;
        int type = getItemViewType(position);

		if (convertView == null) {
            switch (type) {
                case 0:
                    convertView = inflater.inflate(LayoutIds.text_list_item, null);
                    convertView.setClickable(false);
                    convertView.setFocusable(false);
                    holder = new ItemHolder(convertView);
                    holder.label = (TextView) convertView.findViewById(android.R.id.text1);
                    break;
                case 1:
                    convertView = inflater.inflate(LayoutIds.text_list_item, null);
                    // Header rows differ from ordinary rows only in being disabled.
                    convertView.setEnabled(false);
                    convertView.setClickable(false);
                    convertView.setFocusable(false);
                    holder = new ItemHolder(convertView);
                    holder.label = (TextView) convertView.findViewById(android.R.id.text1);
                    break;
            }
			
			convertView.setTag(holder);
		}
		
		// Works for new views and recycled views alike, because every inflated view gets its
		// holder set as its tag above.
		holder = (ItemHolder) convertView.getTag();
		holder.label.setText(items.get(position));

		return convertView;
	}
}
