/*
 * Shows a two-line settings list. The constructor picks a pair of string arrays from resources:
 * the main set when main is true, or the restoration set when tab is 1. getView shows the title
 * and the description found at the same position.
 */
package com.lornetro.developer.hipercontrole.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lornetro.developer.hipercontrole.R;

public class ConfigListAdapter extends BaseAdapter
{
    /**
     * titles sets the row count, and descriptions is read at the same indexes in getView, so the
     * two arrays of a set are expected to be the same length.
     */
    private String[] titles,descriptions;
    private Context context;
    public boolean main;
    public ConfigListAdapter(Context c, boolean main, int tab)
    {
        super();
        if(main)
        {
            titles = c.getResources().getStringArray(R.array.MainConfiguracoes);
            descriptions = c.getResources().getStringArray(R.array.MainDescricaoConfig);
        }
        else if(tab == 1)
        {
            titles = c.getResources().getStringArray(R.array.RestauracaoConfiguracoes);
            descriptions = c.getResources().getStringArray(R.array.RestauracaoDescricaoConfig);
        }
        context = c;
        this.main = main;
    }

    @Override
    public int getCount()
    {
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int id) {
        // The item id is simply the position.
        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A fresh row is inflated on every call, so a recycled convertView is not reused.
        View view =  View.inflate(context, android.R.layout.simple_list_item_2,null);
        TextView title = view.findViewById(android.R.id.text1);
        TextView desc = view.findViewById(android.R.id.text2);

        title.setText(titles[position]);
        // getDimension returns pixels, and that value divided by 1.8 is passed to setTextSize,
        // which reads it as scaled pixels.
        title.setTextSize(context.getResources().getDimension(R.dimen.btn_tvw_sz)/1.8f);
        desc.setText(descriptions[position]);
        desc.setTextColor(context.getResources().getColor(android.R.color.darker_gray));

        return view;
    }
}
