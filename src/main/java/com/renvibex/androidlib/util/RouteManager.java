/*
 * Keeps the state of one route search for the whole process behind a lazily created singleton.
 * That state is the departure, arrival and via points plus a set of mode filter flags. Each setter
 * replaces the whole Route or ModeRoute object instead of editing fields, so a reference taken
 * earlier keeps its old values. Coordinates that were never given hold DOUBLE_NULL.
 */
package com.renvibex.androidlib.util;

import android.util.Log;

import com.renvibex.androidlib.model.EntryPoint;
import com.renvibex.androidlib.model.RouteModeType;

public class RouteManager {

	private static final String TAG = "RouteManager"; //$NON-NLS-1$

	/**
	 * Marks a coordinate as unset; -999 lies outside every valid latitude and longitude, so it
	 * cannot clash with a real position.
	 */
	public static final double DOUBLE_NULL = -999;

	private static RouteManager INSTANCE = null;

	private Route mRouteDeparture;
	private Route mRouteArrival;
	private Route mRouteVia;
	private ModeRoute mModeRoute;

	/**
	 * The routes start non-null so their getters and the type getters can be used before any
	 * setter runs; the mode filter stays null until setModeRoute.
	 */
	private RouteManager() {
		mRouteDeparture = new Route(null, null, null, null, DOUBLE_NULL, DOUBLE_NULL);
		mRouteArrival = new Route(null, null, null, null, DOUBLE_NULL, DOUBLE_NULL);
		mRouteVia = new Route(null, null, null, null, DOUBLE_NULL, DOUBLE_NULL);

		mModeRoute = null;
	}

	/**
	 * The first call creates the instance; every later call returns that same object, so its state
	 * is shared by all callers.
	 */
	public static RouteManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new RouteManager();
		}
		return INSTANCE;
	}

	public void setModeRoute(boolean chkTerTrain, boolean chkIntercity, boolean chkTerBus,
			boolean chkOtherTrain, boolean chkBus, boolean chkTram,
			boolean chkCar, boolean chkOthers, boolean chkSubway,
			boolean chkSncfNetworks, boolean chkOtherNetworks,
			boolean chkDirectOnly) {
		Log.d(TAG,"setModeRoute");
		// All twelve arguments are booleans passed by position, so swapping two still compiles and
		// silently changes which filter is on.
		mModeRoute = new ModeRoute(chkTerTrain, chkIntercity,
				chkTerBus, chkOtherTrain,
				chkBus, chkTram,
				chkCar, chkOthers,
				chkSubway, chkSncfNetworks,
				chkOtherNetworks, chkDirectOnly);
	}

	public ModeRoute getModeRoute() {
		return mModeRoute;
	}

	public Route getRouteDeparture() {
		return mRouteDeparture;
	}

	public Route getRouteArrival() {
		return mRouteArrival;
	}

	public void setRouteDeparture(RouteModeType type) {
		// The four-argument Route constructor leaves longitude and latitude at DOUBLE_NULL.
		mRouteDeparture = new Route(null, null, null, type);
	}

	public void setRouteDeparture(EntryPoint entryPoint, RouteModeType type) {
		mRouteDeparture = new Route(entryPoint, null, null, type);
	}

	public void setRouteDeparture(String street, String city, RouteModeType type) {
		mRouteDeparture = new Route(null, street, city, type);
	}
	
	/**
	 * The argument order is longitude then latitude, matching the Route constructor.
	 */
	public void setRouteDeparture(String street, String city, RouteModeType type, double longitude, double latitude) {
		mRouteDeparture = new Route(null, street, city, type, longitude, latitude);
	}

	public void setRouteArrival(RouteModeType type) {
		mRouteArrival = new Route(null, null, null, type);
	}

	public void setRouteArrival(EntryPoint entryPoint, RouteModeType type) {
		mRouteArrival = new Route(entryPoint, null, null, type);
	}

	public void setRouteArrival(String street, String city, RouteModeType type) {
		mRouteArrival = new Route(null, street, city, type);
	}

	public void setRouteArrival(String street, String city, RouteModeType type, double longitude, double latitude) {
		mRouteArrival = new Route(null, street, city, type, longitude, latitude);
	}

	/**
	 * Returns null after clear(), because clear builds routes with a null type.
	 */
	public RouteModeType getRouteDepartureType() {
		return mRouteDeparture.type;
	}
	
	public RouteModeType getRouteArrivalType() {
		return mRouteArrival.type;
	}
	
	public void setRouteVia(EntryPoint entryPoint) {
		// The via point is always typed VIA and never carries coordinates.
		mRouteVia = new Route(entryPoint, null, null, RouteModeType.VIA);
	}

	public Route getRouteVia() {
		return mRouteVia;
	}

	/**
	 * The mode filter is kept, and the cleared routes get DOUBLE_NULL coordinates from the field
	 * initializers.
	 */
	public void clear() {
		mRouteDeparture = new Route(null, null, null, null);
		mRouteArrival = new Route(null, null, null, null);
		mRouteVia = new Route(null, null, null, null);
	}

	/**
	 * An inner class with final fields, so each instance is tied to its RouteManager and never
	 * changes after construction.
	 */
	public class ModeRoute {
		public final boolean chkTerTrain, chkIntercity, chkTerBus, chkOtherTrain,
				chkBus, chkTram, chkCar, chkOthers, chkSubway, chkSncfNetworks, chkOtherNetworks, chkDirectOnly;

		public ModeRoute(boolean chkTerTrain, boolean chkIntercity, boolean chkTerBus,
				boolean chkOtherTrain, boolean chkBus, boolean chkTram,
				boolean chkCar, boolean chkOthers, boolean chkSubway,
				boolean chkSncfNetworks, boolean chkOtherNetworks,
				boolean chkDirectOnly) {

			this.chkTerTrain = chkTerTrain;
			this.chkIntercity = chkIntercity;
			this.chkTerBus = chkTerBus;
			this.chkOtherTrain = chkOtherTrain;
			this.chkBus = chkBus;
			this.chkTram = chkTram;
			this.chkCar = chkCar;
			this.chkOthers = chkOthers;
			this.chkSubway = chkSubway;
			this.chkSncfNetworks = chkSncfNetworks;
			this.chkOtherNetworks = chkOtherNetworks;
			this.chkDirectOnly = chkDirectOnly;
		}
	}

	/**
	 * The public fields can be edited in place, but the coordinates can only be set through the
	 * six-argument constructor.
	 */
	public class Route {
		public EntryPoint entryPoint;
		public String street;
		public String city;
		public RouteModeType type;
		/**
		 * These initializers run before either constructor body, which is why the four-argument
		 * form reads as unset.
		 */
		private double longitude = DOUBLE_NULL;
		private double latitude = DOUBLE_NULL;

		public Route(EntryPoint entryPoint, String street, String city, RouteModeType type) {
			this.entryPoint = entryPoint;
			this.street = street;
			this.city = city;
			this.type = type;
		}
		
		public Route(EntryPoint entryPoint, String street, String city, RouteModeType type, double longitude, double latitude) {
			this.entryPoint = entryPoint;
			this.street = street;
			this.city = city;
			this.type = type;
			this.longitude = longitude;
			this.latitude = latitude;
		}

		public double getLongitude() {
			return longitude;
		}

		public double getLatitude() {
			return latitude;
		}
	}
}
