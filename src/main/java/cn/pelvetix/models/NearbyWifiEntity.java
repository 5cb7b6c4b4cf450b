/*
 * Describes one nearby WiFi hotspot (name, SSID, address, coordinates and distance, all kept as
 * strings) that can be passed between components as a Parcelable. writeToParcel and
 * CREATOR.createFromParcel move the six fields in the same fixed order, which is what lets a
 * parcel round-trip. NearbyWifiListAdapter shows the name, address and distance.
 */
package cn.pelvetix.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 附近WiFi热点
 */
public class NearbyWifiEntity implements Parcelable {
    private String name;
    private String ssid;
    private String address;
    private String lat;
    private String lng;
    private String distance;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order is name, ssid, address, lat, lng, distance; createFromParcel reads in exactly
     * this order, so adding or moving a field means changing both in step, or values land in the
     * wrong fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(ssid);
        dest.writeString(address);
        dest.writeString(lat);
        dest.writeString(lng);
        dest.writeString(distance);
    }

    public static final Creator<NearbyWifiEntity> CREATOR = new Creator<NearbyWifiEntity>() {
        @Override
        public NearbyWifiEntity createFromParcel(Parcel source) {
            NearbyWifiEntity entity = new NearbyWifiEntity();
            entity.name = source.readString();
            entity.ssid = source.readString();
            entity.address = source.readString();
            entity.lat = source.readString();
            entity.lng = source.readString();
            entity.distance = source.readString();
            return entity;
        }

        @Override
        public NearbyWifiEntity[] newArray(int size) {
            return new NearbyWifiEntity[size];
        }
    };
}
