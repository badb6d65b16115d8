/*
 * Formats route and step durations as hour/minute strings, deduplicates stops by UIC, mirrors a
 * route-search parameter map so departure and arrival trade places, builds a FavoriteRoute from
 * such a map, and capitalises each word of a string. The duration methods share one technique: the
 * millisecond difference is loaded into a GMT android.text.format.Time so its hour and minute
 * fields can be read out. The parameter-map methods rely on a fixed key vocabulary, with keys in
 * departure/arrival pairs and proximity variants that take precedence when building a favorite.
 */
package com.renvibex.androidapp.util;

import android.text.format.Time;

import com.solsafen.bkdroid.util.BkLog;
import com.renvibex.androidlib.model.Route;
import com.renvibex.androidlib.model.Step;
import com.renvibex.androidlib.model.Stop;
import com.renvibex.androidlib.model.favorites.Favorite;
import com.renvibex.androidlib.model.favorites.FavoriteRoute;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RouteUtils {

	private static final String TAG = "RouteUtils";


	/**
	 * Subtracts departure from arrival and reads the result through a GMT Time, so hour is the
	 * hour-of-day field (0 to 23) and minute is zero-padded to two digits. For a 95-minute route
	 * the difference is 5,700,000 ms, giving hour 1 and minute "35", which are passed to format as
	 * an int and a String.
	 */
	public static String getTrajectDuration (String format, Route route) {
		long timeDiff;
		String durationString;
		Time duration;

		timeDiff = route.getArrivalDate().getTime() - route.getDepartureDate().getTime();
		duration = new Time("GMT");
		duration.set(timeDiff);
		String minute;
		if (duration.minute < 10) {
			minute = "0" + duration.minute;
		} else {
			minute = String.valueOf(duration.minute);
		}
		durationString = String.format(format, duration.hour, minute);

		return durationString;
	}

	/**
	 * Same computation as getTrajectDuration but on raw dates; if either date is null it returns
	 * "NC" instead of formatting.
	 */
	public static String computeStepTrajectDuration (String format, Date departure, Date arrival) {
		long timeDiff;
		String durationString;
		Time duration;

		if (arrival != null && departure != null) {
			timeDiff = arrival.getTime() - departure.getTime();
			duration = new Time("GMT");
			duration.set(timeDiff);
			String minute;
			if (duration.minute < 10) {
				minute = "0" + duration.minute;
			} else {
				minute = String.valueOf(duration.minute);
			}
			durationString = String.format(format, duration.hour, minute);
		} else {
			durationString = "NC";
		}

		return durationString;
	}

	/**
	 * Builds the duration from a minute count: 7 gives hour 0, so the short "%smin" form yields
	 * "7min" with no padding, while 95 gives hour 1 and format receives 1 and "35".
	 */
	public static String computeStepTrajectDuration (String format, int minute) {
		long timeDiff;
		String durationString;
		Time duration;

		timeDiff = minute*60*1000;
		duration = new Time("GMT");
		duration.set(timeDiff);
		String m;
		if (duration.minute < 10) {
			m = "0" + duration.minute;
		} else {
			m = String.valueOf(duration.minute);
		}
		
		if(duration.hour == 0){
			durationString = String.format("%smin", String.valueOf(duration.minute));
		} else {
			durationString = String.format(format, duration.hour, m);	
		}
		

		return durationString;
	}

	/**
	 * Collects the departure and arrival stop of every step, keyed by UIC, keeping the first stop
	 * seen for each UIC and skipping stops whose services are null. The result follows HashMap
	 * iteration order, not step order.
	 */
	public static List<Stop> getUniqueStopsListFromSteps (List<Step> listSteps) {
		HashMap<String, Stop> listStopsMap = new HashMap<String, Stop>();
		Stop departure, arrival;

		for (Step step : listSteps) {
			departure = step.getDepatureStop();
			arrival = step.getArrivalStop();

			if (listStopsMap.get(departure.getUic()) == null && departure.getServices() != null) {
				listStopsMap.put(departure.getUic(), departure);
			}
			
			if (listStopsMap.get(arrival.getUic()) == null && arrival.getServices() != null) {
				listStopsMap.put(arrival.getUic(), arrival);
			}
		}

		List<Stop> arrayStops = new ArrayList<Stop>();

		for (Map.Entry<String, Stop> stop : listStopsMap.entrySet()) {
			arrayStops.add(stop.getValue());
		}

		return arrayStops;
	}

	/**
	 * Same deduplication as getUniqueStopsListFromSteps applied to a flat list: first stop per UIC
	 * wins, stops without services are dropped, and output order is the HashMap's.
	 */
	public static List<Stop> getUniqueStopsList (List<Stop> listStops) {
		HashMap<String, Stop> listStopsMap = new HashMap<String, Stop>();

		for (Stop stop : listStops) {
			if (listStopsMap.get(stop.getUic()) == null && stop.getServices() != null) {
				listStopsMap.put(stop.getUic(), stop);
			}
		}

		List<Stop> arrayStops = new ArrayList<Stop>();

		for (Map.Entry<String, Stop> stop : listStopsMap.entrySet()) {
			arrayStops.add(stop.getValue());
		}

		return arrayStops;
	}

	/**
	 * Returns a new map describing the reverse trip: type, direction and date are copied as they
	 * are, mode only when present, and every departure-side value is stored under the matching
	 * arrival-side key and vice versa. Values must have the exact types cast below (Integer ids,
	 * String names and UICs, Double coordinates, Float distances) or a ClassCastException is
	 * thrown.
	 */
	public static HashMap<String, Object> computeReversedParams(HashMap<String, Object> params) {
		HashMap<String, Object> newParams = new HashMap<String, Object>();

		newParams.put("type", params.get("type"));
		newParams.put("direction", params.get("direction"));
		newParams.put("date", params.get("date"));
		if (params.get("mode") != null)
			newParams.put("mode", params.get("mode"));
		
		// get infos relative to depature / arrival
		Integer departureId = (Integer) params.get("departureId");
		Integer arrivalId = (Integer) params.get("arrivalId");
		
		String departureUic = (String) params.get("departureUic");
		String arrivalUic = (String) params.get("arrivalUic");
		String departure = (String) params.get("departure");
		String arrival = (String) params.get("arrival");
		
		// A coordinate of 0.0 stands for absent, both when the key is missing and when deciding
		// below whether to write the swapped key.
		double departureLon = 0.0;
		if (params.get("departureLongitude") != null)
			departureLon = (Double) params.get("departureLongitude");
		
		double departureLat = 0.0;
		if (params.get("departureLatitude") != null)
			departureLat = (Double) params.get("departureLatitude");
		
		double arrivalLon = 0.0;
		if (params.get("arrivalLongitude") != null)
			arrivalLon = (Double) params.get("arrivalLongitude");
		
		double arrivalLat = 0.0;
		if (params.get("arrivalLatitude") != null)
			arrivalLat = (Double) params.get("arrivalLatitude");
		
		String proximityDepartureUic = (String) params.get("proximityDepartureUic");
		String proximityArrivalUic = (String) params.get("proximityArrivalUic");
		String proximityDeparture = (String) params.get("proximityDeparture");
		String proximityArrival = (String) params.get("proximityArrival");
		
		Integer proximityDepartureId = (Integer) params.get("proximityDepartureId");
		Integer proximityArrivalId = (Integer) params.get("proximityArrivalId");
		// Each distance is rounded to an Integer and stored under the key of the opposite side.
		Integer distance = null;
		Float distanceTmp;
		// A proximity arrival distance of 152.6f is rounded to 153 and written directly as
		// proximityDepartureDistance; the departure distance is held in distance and written later
		// as proximityArrivalDistance.
		distanceTmp = (Float) params.get("proximityArrivalDistance");
		if (distanceTmp != null) {
			newParams.put("proximityDepartureDistance", Math.round(distanceTmp));
		}
		distanceTmp = (Float) params.get("proximityDepartureDistance");
		if (distanceTmp != null) {
			distance = Math.round(distanceTmp);
		}
		
		if (departureId != null)
			newParams.put("arrivalId", departureId);
		
		if (arrivalId != null)
			newParams.put("departureId", arrivalId);
		
		if (departureUic != null)
			newParams.put("arrivalUic", departureUic);
		
		if (arrivalUic != null)
			newParams.put("departureUic", arrivalUic);
		
		if (proximityDepartureUic != null)
			newParams.put("proximityArrivalUic", proximityDepartureUic);
		
		if (proximityArrivalUic != null)
			newParams.put("proximityDepartureUic", proximityArrivalUic);
		
		if (proximityDeparture != null)
			newParams.put("proximityArrival", proximityDeparture);
		
		if (proximityArrival != null)
			newParams.put("proximityDeparture", proximityArrival);
		
		if (proximityDepartureId != null)
			newParams.put("proximityArrivalId", proximityDepartureId);
		
		if (proximityArrivalId != null)
			newParams.put("proximityDepartureId", proximityArrivalId);
		
		if (distance != null)
			newParams.put("proximityArrivalDistance", distance);
		
		if (departureLon != 0) 
			newParams.put("arrivalLongitude",  departureLon);
		
		if (departureLat != 0) 
			newParams.put("arrivalLatitude",  departureLat);
		
		if (arrivalLon != 0) 
			newParams.put("departureLongitude",  arrivalLon);
		
		if (arrivalLat != 0) 
			newParams.put("departureLatitude",  arrivalLat);
		
		// Unlike the other swapped keys, departure and arrival are always written, so a missing
		// name becomes an explicit null entry.
		newParams.put("departure", arrival);
		newParams.put("arrival", departure);
		
		return newParams;
	}

	/**
	 * Builds a FavoriteRoute from a search parameter map after logging every entry. A null value
	 * in the map throws NullPointerException during logging, because toString is called on it.
	 */
	public static FavoriteRoute createNewFavObject(HashMap<String, Object> data) {
		// iterate and have a look
		for (Map.Entry<String, Object> entry : data.entrySet()) {
			String key = entry.getKey();
			Object obj = entry.getValue();
			String value = obj.toString();
			BkLog.d(TAG, "createNewFavObject key="+key+"="+value);
		}
		
		// For each side the proximity UIC, when present, is used in place of the plain UIC; names,
		// streets and via fields are URL-decoded with the single-argument URLDecoder.decode, which
		// uses the platform default charset.
		Favorite fav = new FavoriteRoute(
				data.get("departureId") == null ? null : (Integer) data.get("departureId"),
						data.get("proximityDepartureUic") == null ? (String) data.get("departureUic") : (String) data.get("proximityDepartureUic"),
								data.get("departure") == null ? null : URLDecoder.decode((String) data.get("departure")),
										data.get("departureStreet") == null ? null : URLDecoder.decode((String) data.get("departureStreet")),
												data.get("proximityDeparture") == null ? null : URLDecoder.decode((String) data.get("proximityDeparture")),
														data.get("proximityDepartureId") == null ? null : (Integer) data.get("proximityDepartureId"),
																data.get("arrivalId") == null ? null : (Integer) data.get("arrivalId"),
																		data.get("proximityArrivalUic") == null ? (String) data.get("arrivalUic") : (String) data.get("proximityArrivalUic"),
																				data.get("arrival") == null ? null : URLDecoder.decode((String) data.get("arrival")),
																						data.get("arrivalStreet") == null ? null : URLDecoder.decode((String) data.get("arrivalStreet")),
																								data.get("proximityArrival") == null ? null : URLDecoder.decode((String) data.get("proximityArrival")),
																										data.get("proximityArrivalId") == null ? null : (Integer) data.get("proximityArrivalId"),
																												data.get("viaUic") == null ? null : URLDecoder.decode((String) data.get("viaUic")),
																														data.get("viaName") == null ? null : URLDecoder.decode((String) data.get("viaName")),
																																(String) data.get("date"),
																																(Integer) data.get("type"),
																																(Integer) data.get("modeInInt"),
																																data.get("direction") == null ? null : (Integer) data.get("direction"),
																																		data.get("mode") == null ? null : (String) data.get("mode")
				);

		return (FavoriteRoute) fav;
	}

	/**
	 * Splits the trimmed string on single spaces and uppercases the first char of each word, so
	 * "gare de lyon" becomes "Gare De Lyon". Two consecutive spaces produce an empty token and an
	 * empty input produces one, and indexing its first char then throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String firstLetterToUppercase(String str) {
		StringBuffer res = new StringBuffer();
		String[] strArr = str.trim().split(" ");

		for (String s : strArr) {
			char[] stringArray = s.trim().toCharArray();
			stringArray[0] = Character.toUpperCase(stringArray[0]);
			s = new String(stringArray);
			res.append(s).append(" ");
		}

		return res.toString().trim();
	}
}
