/*
 * Holds one food business as public fields. List rows and the detail header read the upper group,
 * and only the detail reply fills the last four.
 */
package com.al.salam.ui.discover;

public class DiscoverFoodItem {
    public int bussinessId;
    public String thumnailUrl;
    public String photoUrl;
    public String name;
    public String telephone;
    public String address;
    public int reviewCount;
    public double avgPrice;
    public double avgRate;
    public int distance;
    public String region;
    public String category;
    public double latitude;
    public double longitude;

    // Below are for detail
    public String buisnessUrl;
    public String hours;
    public String popular;
    public String speical;
}
