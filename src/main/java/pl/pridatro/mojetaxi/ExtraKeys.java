/*
 * Groups key names as public static string fields, so other classes refer to a field rather than
 * repeating the literal.
 */
package pl.pridatro.mojetaxi;

public class ExtraKeys {

	public static String keyIcon = "icon";
	public static String keyTitle = "title";
	public static String keyMessage = "message";
	public static String keyAddress = "adres";
	
	public static String keyStatus = "status";
	public static String keyTaxiNumber = "taxi_nr";
	public static String keyInfo = "info";

	public static String keyUuid = "uuid";

	public static String keyTaxiX = "taxi_x";
	public static String keyTaxiY = "taxi_y";

	/**
	 * keyUuid2, keyTaxiX2 and keyTaxiY2, like keyStatus2 below, hold the same strings as keyUuid,
	 * keyTaxiX, keyTaxiY and keyStatus, so either name gives the same key.
	 */
	public static String keyUuid2 = "uuid";
	public static String keyTaxiX2 = "taxi_x";
	public static String keyTaxiY2 = "taxi_y";
	
	public static String keyDestX = "cel_x";
	public static String keyDestY = "cel_y";
	
	public static String keyPickupAddr = "addr_b";
	public static String keyPickupCity = "city_b";
	public static String keyDropAddr = "addr_k";
	public static String keyDropCity = "city_k";
	public static String keyDistance = "distance";
	public static String keyDuration = "duration";
	public static String keyFunction = "funkcja";
	public static String keyStatus2 = "status";

}
