/*
 * Holds a CCTV point with a name, a vurl string and a position. calDistance updates distance and
 * bear from the user's location, and compareTo orders points nearest first by that distance, so
 * calDistance must run on each one before sorting.
 */
package evbenia.SpeedCamera;

import android.location.Location;

public class Cctv implements Comparable 
{
	// Value
	public int cid;
	public String cname;
	public String vurl;

	private double lat;
	private double lon;
	private Location cloc;
	
	public int bear;
	
	// Runtime
	public int distance;
		
	public Cctv(int i, String nm, String vu, double laa, double loo)
	{
		cid = i; cname = nm; vurl = vu;
		lat = laa; lon = loo;
		
		cloc = new Location(cname);
		cloc.setLatitude(lat);  
		cloc.setLongitude(lon);	
		
		bear = 0;
	}
	
	public void calDistance(Location loc)
	{		
		distance = (int) loc.distanceTo(cloc);
	
		bear = (int)loc.bearingTo(cloc);
		// For example, a bearing of -45 becomes 315.
		if(bear < 0) bear = 360 + bear;   // bearing range -180 ~ 180
	}
		
	public int compareTo(Object o) 
	{
        int comDis = ((Cctv)o).distance; 

        if( this.distance>comDis) 
        	return 1; 
        else if( this.distance<comDis) 
        	return -1; 
        else 
        	return 0; 
    } 
}
