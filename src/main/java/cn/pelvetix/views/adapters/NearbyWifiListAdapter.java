/*
 * Backs the nearby WiFi list with a list held by reference, filling the name, address and distance
 * views of an item_nearby_wifi row for each NearbyWifiEntity. Rows are recycled, and every field
 * is rewritten on each bind, so no old text survives reuse.
 */
package cn.pelvetix.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.pelvetix.R;
import cn.pelvetix.models.NearbyWifiEntity;

import java.util.List;

/**
 * 附近WiFi列表:名称、地址和距离
 */
public class NearbyWifiListAdapter extends BaseAdapter {
    private Context context;
    private List<NearbyWifiEntity> dataSource;

    public NearbyWifiListAdapter(Context context, List<NearbyWifiEntity> dataSource) {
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
        // Ids are positions, so they do not stay with an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_nearby_wifi, parent, false);
        }
        // Distance is shown in meters, so "350" becomes 350米, and a null distance prints as null米.
        NearbyWifiEntity entity = dataSource.get(position);
        ((TextView) convertView.findViewById(R.id.nameTextView)).setText(entity.getName());
        ((TextView) convertView.findViewById(R.id.addressTextView)).setText(entity.getAddress());
        ((TextView) convertView.findViewById(R.id.distanceTextView)).setText(entity.getDistance() + "米");
        return convertView;
    }
}
