package ch.torrivo.bee.util.errorrecovery;

import org.slf4j.Logger;

/**
 * Executor implementing exponential back off.
 * 
 */
public class ExponentialBackOff
{

	/**
	 * The default base window (in milliseconds) from which the retrial windows grow exponentially.
	 */
	private static final long DEFAULT_BASE_WINDOW = 2000L;

	/**
	 * The default maximal number of trials.
	 */
	private static final int DEFAULT_MAX_RETRIALS = 5;

	private final Logger log;

	private final long baseWindow;

	private final int maxRetrials;

	/**
	 * Creates new instance with default arguments.
	 */
	public ExponentialBackOff(final Logger log)
	{
		this(log, DEFAULT_BASE_WINDOW, DEFAULT_MAX_RETRIALS);
	}

	/**
	 * Creates new instance with given arguments.
	 * 
	 * @param baseWindow The base window (in milliseconds) from which the retrial windows grow exponentially.
	 * @param maxRetrials The maximal number of trials.
	 */
	public ExponentialBackOff(final Logger log, final long baseWindow, final int maxRetrials)
	{
		this.log = log;
		this.baseWindow = baseWindow;
		this.maxRetrials = maxRetrials;
	}

	/**
	 * Executes the retryable. If the execution fails retry is made after random waiting time (during the time window increasing with each trial). If
	 * maximal number of trials is reached, the latest exception is thrown. If the execution succeedes nothing happens.
	 * 
	 * @param retryable The retryable to execute.
	 * @throws Exception if the <code>execute</code> method throws <code>Exception</code> in the last possible trial.
	 */
	public void execute(final Retryable retryable) throws Exception
	{
		int trialCounter = 0;
		while (true)
		{
			trialCounter++;
			try
			{
				retryable.execute();
				return;
			} catch (Exception e)
			{
				// With maxRetrials of 5 the operation runs at most five times; with 1 or less it
				// runs once and a failure is rethrown directly.
				if (trialCounter < maxRetrials)
				{
					log.warn("ExponentialBackOff execution failed counter: " + trialCounter, e);
					try
					{
						// The wait is a random time below baseWindow shifted by the trial count,
						// e.g. with 2000 ms under 4000 ms after trial 1 and under 8000 ms after
						// trial 2.
						Thread.sleep((long) (Math.random() * (baseWindow << trialCounter)));
					} catch (InterruptedException ex)
					{
						// An interrupt only cuts the wait short; the retry still happens and the
						// interrupt flag is not restored.
						log.warn("Sleep failed during exponential backoff: ", ex);
					}
					// Recovery runs before the next attempt; an exception thrown from recover
					// leaves the loop at once without further retries.
					retryable.recover();
				} else
				{
					log.error("ExponentialBackOff execution failed and reached maximal counter value: " + trialCounter);
					throw e;
				}
			}
		}
	}
}
