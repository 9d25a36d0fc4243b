package ch.torrivo.bee.util.errorrecovery;

/**
 * One unit of work for ExponentialBackOff, with a hook to restore state between failed attempts.
 */
public interface Retryable
{

	/**
	 * Recovery after execution failure. The purpose is to make the execution possible.
	 */
	void recover() throws Exception;

	/**
	 * Operation to execute.
	 */
	void execute() throws Exception;
}
