/*
 * Base for retryables that need no recovery step between failed trials, so subclasses only supply
 * execute.
 */
package ch.torrivo.bee.util.errorrecovery;

public abstract class SimpleRetryable implements Retryable
{

	@Override
	public void recover()
	{
		// does nothing
	}

}
