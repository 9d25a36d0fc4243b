package ch.torrivo.bee.logging;

/**
 * Interface of any Logging class. 
 */
public interface Loggable {

	/**
	 * Returns a string with a static object identification. Typically, this
	 * string should be unique for each object of the class. 
	 */
	String getLoggingContext();
	
}
