/*
 * Holds one speed camera's fixed data (position, type, limit, flags) plus its runtime distance and
 * bearing from the user. calDistance refreshes distance and bear from a given location, and
 * compareTo sorts by distance. Call calDistance on every camera before sorting, or the order uses
 * stale or zero distances.
 */
package evbenia.SpeedCamera;

import android.location.Location;

public class Camera implements Comparable 
{
	// Value
	public int cid;
	public String cname;
	private double lat;
	private double lon;
	private boolean is_use;
	public String ctype;
	public int limit;
	private boolean is_high;
	private boolean has_photo;
	private Location cloc;
	
	public int bear;
	public int angle;
	
	// Runtime
	public int distance;
	public String area;
		
	/**
	 * Builds cloc once from the coordinates so each distance update reuses it; is_use starts true
	 * and bear starts at 0 until calDistance runs.
	 */
	public Camera(int i, String nm, double laa, double loo, boolean h, boolean p, int li, String ct, int aa)
	{
		cid = i; cname = nm;  
		lat = laa; lon = loo;
		is_high = h; has_photo = p;
		
		is_use = true; limit = li; ctype = ct;
		
		cloc = new Location(cname);
		cloc.setLatitude(lat);  
		cloc.setLongitude(lon);
		
		bear = 0;
		
		angle = aa;
	}
	
	public int getCid()
	{
		return cid;
	}
	
	public double getLat()
	{
		return lat;
	}

	public double getLon()
	{
		return lon;
	}

	/**
	 * Returns the int metre distance widened to float, so it never has a fractional part.
	 */
	public float getDistance()
	{
		return distance;
	}
	
	public String getName()
	{
		return cname;
	}
	
	public String getCtype()
	{
		return ctype;
	}
	
	public int getLimit()
	{
		return limit;
	}

	public boolean getIsHigh()
	{
		return is_high;
	}
	
	public boolean getHasPhoto()
	{
		return has_photo;
	}
	
	public void set_is_use(boolean ts)
	{
		is_use = ts;
	}
	
	public boolean get_is_use()
	{
		return is_use;
	}
	
	public void calDistance(Location loc)
	{		
		// distanceTo gives metres as a float; the cast truncates toward zero, so 12.9 m is stored
		// as 12.
		distance = (int) loc.distanceTo(cloc);
	
		bear = (int)loc.bearingTo(cloc);
		// Shifts negative bearings into 0..359, e.g. -90 becomes 270, so bear always reads as a
		// compass heading.
		if(bear < 0) bear = 360 + bear;   // bearing range -180 ~ 180
	}
		
	public int compareTo(Object o) 
	{
        int comDis = ((Camera)o).distance; 

        // Ascending by distance, so a sorted list puts the nearest camera first.
        if( this.distance>comDis) 
        	return 1; 
        else if( this.distance<comDis) 
        	return -1; 
        else 
        	return 0; 
    } 
}
