package com.renvibex.androidlib.model;

/**
 * An EntryPoint copy that carries its own id.
 */
public class SuggestedEntryPoint extends EntryPoint {

	/**
	 * Constructor from entryPoint, with the given id.
	 * 
	 * @param entryPoint the entry point to copy
	 * @param idSuggestedEntryPoint the id of this SuggestedEntryPoint
	 */
	public SuggestedEntryPoint(EntryPoint entryPoint, final int idSuggestedEntryPoint) {
		// The given id replaces the source's id. The other fields listed below are copied from
		// entryPoint one by one.
		this.setId(idSuggestedEntryPoint);
		this.setEntryType(entryPoint.getEntryType());
		this.setUic(entryPoint.getUic());
		this.setName(entryPoint.getName());
		this.setLatitude(entryPoint.getLatitude());
		this.setLongitude(entryPoint.getLongitude());
		this.setDisplayableName(entryPoint.getDisplayableName());
		this.setSearchName(entryPoint.getSearchName());
	}

	public SuggestedEntryPoint() {
		super();
	}
}
