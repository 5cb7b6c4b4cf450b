// Stand-in for Baidu's location SDK: the address of a BDLocation, as one joined string.
package com.baidu.location;

public class Address {
    public String address = "";
}
