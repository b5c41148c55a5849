package obvatia.util;

/**
 * Distances between GPS positions.
 */
public class ABSGPSUtils
{
	private static final double EARTH_RADIUS_KM = 6371.0088;
	private static final double KM_PER_MILE = 1.609344;

	/**
	 * The great-circle distance between two positions (degrees), in miles when the length unit
	 * is miles ("MI", "MILE", "MILES"), in metres for "M", else in kilometres.
	 */
	public static double calculateDistance(Double latitude1, Double longitude1, Double latitude2, Double longitude2, String lengthUnit)
	{
		// A null coordinate throws a NullPointerException on unboxing.
		double lat1 = Math.toRadians(latitude1);
		double lat2 = Math.toRadians(latitude2);
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(longitude2 - longitude1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// Haversine formula; the min keeps asin's argument at most 1 when rounding pushes it over
		// for nearly opposite points.
		double km = 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(a)));
		// The unit is compared without case; null and unknown units give kilometres.
		String unit = lengthUnit == null ? "" : lengthUnit.trim().toUpperCase();
		if (unit.equals("MI") || unit.startsWith("MILE"))
			return km / KM_PER_MILE;
		if (unit.equals("M"))
			return km * 1000;
		return km;
	}
}
