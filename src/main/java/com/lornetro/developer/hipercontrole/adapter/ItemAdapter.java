package com.lornetro.developer.hipercontrole.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Grid cells of the monthly report picker, one text per name.
 */
public class ItemAdapter extends ArrayAdapter<String> {
    public ItemAdapter(Context context, List<String> names) {
        super(context, android.R.layout.simple_list_item_1, names);
    }

    public String getItemName(int position) {
        return getItem(position);
    }
}
