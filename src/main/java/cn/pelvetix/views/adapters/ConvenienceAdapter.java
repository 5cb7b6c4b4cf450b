/*
 * Feeds a list of ConvenienceEntity to a grid, showing each service's name in an item_convenience
 * view; the list is held by reference, so the owner changes it and then calls
 * notifyDataSetChanged.
 */
package cn.pelvetix.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.pelvetix.R;
import cn.pelvetix.models.ConvenienceEntity;

import java.util.List;

/**
 * 便民服务网格:每格一个服务的名称
 */
public class ConvenienceAdapter extends BaseAdapter {
    private Context context;
    private List<ConvenienceEntity> dataSource;

    public ConvenienceAdapter(Context context, List<ConvenienceEntity> dataSource) {
        this.context = context;
        this.dataSource = dataSource;
    }

    @Override
    public int getCount() {
        return dataSource.size();
    }

    @Override
    public Object getItem(int position) {
        return dataSource.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay with an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views skip inflation; either way the root of item_convenience must be a
        // TextView for the cast below.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_convenience, parent, false);
        }
        ((TextView) convertView).setText(dataSource.get(position).getName());
        return convertView;
    }
}
