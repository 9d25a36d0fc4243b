package ch.torrivo.bee.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to create logger instances encapsulates the conventions for creating logger names
 * that are shared across different components.
 */
public class LoggerCreator 
{
	/**
	 * Creates new Logger instance.
	 * The name will have the following format: LOG_TYPE.FULL_CLASS_NAME where
	 * LOG_TYPE is the name of the type provided as the 1st parameter and
	 * FULL_CLASS_NAME is the full name of the class provided as the 2nd parameter.
	 *
	 * @param loggerFunction
	 *            log type to be used as prefix
	 * @param logClass
	 *            class for which the logger instance should be created
	 * @return new logger instance
	 */
	public static Logger getLogger(LoggerFunction loggerFunction,
			Class<?> logClass)
	{
		// Example: OPERATION with EmailNotifier gives
		// "OPERATION.ch.torrivo.bee.util.EmailNotifier", so log configuration can route each
		// function by prefix. A null argument throws NullPointerException.
		return LoggerFactory.getLogger(loggerFunction.name() + "." + logClass.getName());
	}
}
