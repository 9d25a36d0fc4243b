package ch.torrivo.bee.logging;

/**
 * Enumeration that defines the types of logs that DMT can produce
 */
public enum LoggerFunction 
{
	/** main application log */
	APPLICATION,
	
	/** operation log */
	OPERATION,
	
	/** notification log */
	NOTIFY,
	
	/** performance log */
	PERFORMANCE,
	
	/** test log */
	TEST
}
