/*
 * IntentService that, for each request, can geocode a pickup or drop-off address through Nominatim
 * and can compute an OSRM road route from the taxi to the destination, then broadcasts
 * "JEST_NOWE_DIRECTION" with the results. A bitmask extra picks the steps. A geocoded point is
 * stored with OrderHistory.storeTargetLocation and replaces the destination taken from the extras.
 * The broadcast carries the request uuid, any found coordinates, the distance and duration texts,
 * and a status. The work runs on the IntentService worker thread, so the blocking network calls do
 * not block the UI.
 */
package pl.pridatro.mojetaxi;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Service_direction extends IntentService
{

	/**
	 * status 1 means a route was found; 0 means it failed or was not computed, and then both texts
	 * stay empty.
	 */
	class RouteResult {
		RouteResult()
		{
			status = 0;
			durationText = "";
			distanceText = "";
		}
		
		String distanceText;
		String durationText;
		
		int status;
	};
	
	public Service_direction()
	{
		super("DownloadService");
	}
	
	/**
	 * Last geocoding hit, reset for each intent and sent with the broadcast when not null.
	 */
	Address lastAddress = null;
	
	
	/**
	 * Asks for at most one match. It returns null on a null list, on any exception, or on an empty
	 * list; only the empty list also shows a toast.
	 */
	private Address geocodeAddress( String addressText )
	{
		Address result = null;
		  org.osmdroid.bonuspack.location.GeocoderNominatim coder = new org.osmdroid.bonuspack.location.GeocoderNominatim( AppConfig.appName );
		  coder.setOptions(true);
		  List<Address> foundAdresses = null;
		  
		  try {
			  
			  foundAdresses = coder.getFromLocationName(addressText, 1);
			  if (foundAdresses == null) {
				  	return result;
			  	}
		  }
		  catch (Exception ex)
		  {
			  return result;
		  }
		  
		  if (foundAdresses.size() == 0) {
					Toast.makeText(getApplicationContext(), "Address not found.", Toast.LENGTH_SHORT).show();
			  
		  }  else {
			  result = foundAdresses.get(0);
		  }
		  

		  return result;
	}
	
	/**
	 * Latitude and longitude are added only when an address was geocoded, so receivers must rely
	 * on their defaults otherwise.
	 */
	private void broadcastResult(String uuid, RouteResult rr, Address address)
	{
		final Intent broadcastIntent = new Intent( "JEST_NOWE_DIRECTION" );
		
		broadcastIntent.putExtra( ExtraKeys.keyUuid2, uuid);
		
		if(address != null){
			broadcastIntent.putExtra(ExtraKeys.keyDestY, address.getLatitude());
			broadcastIntent.putExtra(ExtraKeys.keyDestX, address.getLongitude());		
		}
		
		broadcastIntent.putExtra( ExtraKeys.keyDistance, rr.distanceText);
		broadcastIntent.putExtra( ExtraKeys.keyDuration, rr.durationText);
		broadcastIntent.putExtra( ExtraKeys.keyStatus2, rr.status);
		

		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Routes from start to dest through OSRM; getRoad makes a blocking network request. The result
	 * status is 1 only when the road's mStatus is 0.
	 */
	public RouteResult calculateRoute(GeoPoint start, GeoPoint dest)
	{
		ArrayList<org.osmdroid.util.GeoPoint> points = new ArrayList<org.osmdroid.util.GeoPoint>();
		
		points.add(new org.osmdroid.util.GeoPoint(start.latitude, start.longitude));
		points.add(new org.osmdroid.util.GeoPoint(dest.latitude, dest.longitude));
		org.osmdroid.bonuspack.routing.OSRMRoadManager fetch = new org.osmdroid.bonuspack.routing.OSRMRoadManager( getBaseContext() );
		fetch.setService("YOUR_ROUTING_API_KEY");
		fetch.setUserAgent(AppConfig.appName);
		
		org.osmdroid.bonuspack.routing.Road routeDesc = fetch.getRoad(points);
		
		RouteResult result = new RouteResult();
		if(routeDesc != null){
			if(routeDesc.mStatus != 0){
				result.status = 0;
			}else{
				result.status = 1;
				// duration is given in seconds, distance in kilometres
				int minutes = (int)(routeDesc.mDuration);    
			    // Worked: mDuration = 150 s gives 2 min with a remainder of 0.5, rounded up to "3 min.";
			    // mDuration = 3900 s gives "1 godz. 5 min". Rounding applies only under one hour.
			    if(routeDesc.mDuration < 60){
			    	result.durationText = "poni\u017cej minuty";
			    }else{
				    // Whole minutes, truncated, e.g. 150 s gives 2.
				    minutes = minutes / 60;
					int hours = minutes / 60;
					if(hours > 0){					
						// String.format without a locale argument uses the default locale.
						result.durationText = String.format("%d godz.", hours);
						if(minutes % 60 > 0)
						{
							result.durationText += String.format(Locale.getDefault(), " %d min", minutes % 60); 
						}
					}else{
						double dis=routeDesc.mDuration;
					    if((dis / 60 - minutes) >= 0.5){
					    	minutes += 1;
					    }
					    
						result.durationText = String.format("%d min.", minutes);
					}
			    }	    
			    // Under one kilometre the distance is shown in metres, e.g. 0.42 gives "420 m".
			    // Otherwise it is shown in kilometres with one decimal, e.g. 12.34 gives "12.3
			    // km"; the decimal separator follows the default locale.
			    if(routeDesc.mLength < 1){
			    	result.distanceText = String.format("%d m", (int)(routeDesc.mLength * 1000));
			    }else{
			    	result.distanceText = String.format("%.1f km", routeDesc.mLength);
			    }	          
			}
		}          			
		return result;
	}
	
	
	@Override
	protected void onHandleIntent(Intent workIntent)
	{
		// Missing coordinate extras default to 0.
		String uuid = workIntent.getStringExtra( ExtraKeys.keyUuid2 );
		double taxiLat = workIntent.getDoubleExtra( ExtraKeys.keyTaxiX2, 0 );
		double taxiLon = workIntent.getDoubleExtra( ExtraKeys.keyTaxiY2, 0 );
		double destLat = workIntent.getDoubleExtra( ExtraKeys.keyDestY, 0 );
		double destLon = workIntent.getDoubleExtra( ExtraKeys.keyDestX, 0 );
		
		String startAddress = workIntent.getStringExtra( ExtraKeys.keyPickupAddr);
		String startCity = workIntent.getStringExtra( ExtraKeys.keyPickupCity);
		
		String endAddress = workIntent.getStringExtra( ExtraKeys.keyDropAddr);
		String endCity = workIntent.getStringExtra( ExtraKeys.keyDropCity);		
		
		// bit 1: geocode the address, bit 2: calculate the route
		int function = workIntent.getIntExtra(ExtraKeys.keyFunction, 1);
		GeoPoint taxiPosition = new GeoPoint(taxiLat, taxiLon);
		GeoPoint destinationPosition = new GeoPoint(destLat, destLon);
		
		RouteResult result = new RouteResult();
		lastAddress = null;
		
		// Example: function 3 geocodes first and then routes to the point it found; function 2
		// routes straight to the coordinates from the extras.
		if((function & 1) > 0){
			// The pickup address is tried first. The query is "city, address", with the comma only
			// when both parts are non-empty, e.g. "City" and "Street 1" give "City, Street 1"; an
			// empty city gives just "Street 1".
			if((startAddress != null) && (startCity != null) && (startAddress.length() > 0 || startCity.length() > 0))
			{
				lastAddress = geocodeAddress(startCity +  (((startCity.length() > 0)&&(startAddress.length() > 0)) ? ", " : "") + startAddress);
				
				if(lastAddress != null){
					OrderHistory.storeTargetLocation(uuid, new GeoPoint(lastAddress.getLatitude(), lastAddress.getLongitude()));
					destinationPosition = new GeoPoint(lastAddress.getLatitude(), lastAddress.getLongitude());
				}
			}
			
			// The drop-off address is geocoded only when the pickup gave no result.
			if((lastAddress == null) && (endAddress != null) && (endCity != null) && (endAddress.length() > 0 || endCity.length() > 0)){
				lastAddress = geocodeAddress(endCity + ((endCity.length() > 0)&&(endAddress.length() > 0) ? ", " : "") + endAddress);
				
				if(lastAddress != null){
					OrderHistory.storeTargetLocation(uuid, new GeoPoint(lastAddress.getLatitude(), lastAddress.getLongitude()));
					destinationPosition = new GeoPoint(lastAddress.getLatitude(), lastAddress.getLongitude());
				}
			}
		}
		
		
		if((function & 2) > 0){
			// A route is computed only when both coordinates are positive. Zero coordinates from
			// missing extras skip routing and leave status 0.
			if((destinationPosition.latitude > 0) && (destinationPosition.longitude > 0)){
				result = calculateRoute(taxiPosition, destinationPosition);
			}
		}

		// The broadcast is sent for every intent, even when both steps were skipped.
		broadcastResult(uuid, result, lastAddress);
	}
}
