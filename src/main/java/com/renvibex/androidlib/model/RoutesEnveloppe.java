/*
 * Holds the route and sim lists read from JSON under the "routes" and "sims" keys.
 */
package com.renvibex.androidlib.model;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class RoutesEnveloppe extends AbstractModel {
	
	private final static String TAG = "RoutesEnveloppe";

	private List<Route> mRoutes;
	private List<Sim> mSimsList;

	public List<Route> getRoutes() {
		return mRoutes;
	}

	@JsonProperty("routes")
	public void setRoutes(List<Route> routes) {
		this.mRoutes = routes;
	}

	public List<Sim> getSimsList() {
		return mSimsList;
	}
	
	/**
	 * Sims start as an empty list, so getSimsList is non-null until a setter replaces it; routes
	 * start null.
	 */
	public RoutesEnveloppe() {
		mSimsList = new ArrayList<Sim>();
	}

	@JsonProperty("sims")
	public void setSimsList(List<Sim> simsList) {
		this.mSimsList = simsList;
	}
}
