package com.ibm.csm.server.cache;

/**
 * Indicators of whether items should be returned from a query.
 *
 */
public enum Filter {

	/**
	 * The item may not be returned from the query
	 */
	NO("no"),
	/**
	 * The item may be returned from the query
	 */
	YES("yes"),
	/**
	 * The item may be returned, and does not affect querying
	 */
	DONT_CARE("don\'t care");
	
	private String text;
		
	private Filter(String text){
		// toString returns this text, for example "don't care", not the constant name, so
		// valueOf(toString()) does not map back.
		this.text = text;
	}
	
	/**
	 * Convert from boolean to Filter.
	 * @param bool the value to convert to Filter
	 * @return if the param is true, then return Filter.YES.  Otherwise return
	 * Filter.NO.
	 */
	public static Filter fromBoolean(boolean bool){
		// DONT_CARE is never produced from a boolean.
		if(bool){return YES;}
		return NO;
	}
	
	@Override
	public String toString(){
		return text;
	}
	
}
