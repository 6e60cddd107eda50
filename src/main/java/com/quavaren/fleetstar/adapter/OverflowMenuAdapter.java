/*
 * Renders overflow menu entries for a list view, one row per OverflowMenuItem in the list given to
 * the constructor. getCount follows that list's size, and getView builds each row as a single text
 * view showing the item's name with its image drawn to the left of the text.
 */
package com.quavaren.fleetstar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavaren.fleetstar.R;
import com.quavaren.fleetstar.model.OverflowMenuItem;

import java.util.ArrayList;

public class OverflowMenuAdapter extends BaseAdapter {

    private ArrayList<OverflowMenuItem> overflowMenuItems;
    private Context context;

    public OverflowMenuAdapter(Context c, ArrayList<OverflowMenuItem> array) {
        this.context = c;
        this.overflowMenuItems = array;
    }

    @Override
    public int getCount() {
        return overflowMenuItems.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing parent with attachToRoot false gives the row the parent's layout params without
        // adding it. The recycled convertView is ignored, so every call inflates a new view.
        View v = mInflater.inflate(R.layout.layaout_overflow_menu, parent, false);

        TextView tv = (TextView) v.findViewById(R.id.textview_menu);

        tv.setText(overflowMenuItems.get(position).getItemName());
        // getItemImageId must name a drawable resource. It becomes the left compound drawable at
        // its intrinsic size, with no top, right or bottom drawable.
        tv.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(overflowMenuItems.get(position).getItemImageId()), null, null, null);

        return v;
    }

}
