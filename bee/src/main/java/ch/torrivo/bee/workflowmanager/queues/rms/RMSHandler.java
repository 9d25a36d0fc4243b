/*
 * Base class for resource-manager handlers: it declares the submit, abort, refreshJobStatus, init
 * and exitSession operations. It also holds configuration that subclasses share: a native
 * specification string and a mapping from runtime limits to queue names. getQueueNameForRuntime
 * picks the queue with the smallest limit that still covers the requested runtime plus 10 percent.
 */
package ch.torrivo.bee.workflowmanager.queues.rms;

import ch.torrivo.bee.exceptions.ClusterException;
import ch.torrivo.bee.workflowmanager.SystemConfig;
import ch.torrivo.bee.workflowmanager.tasks.Task;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public abstract class RMSHandler
{
    protected final String defaultNativeSpecification;

    /**
     * Keys are runtime limits. The TreeMap keeps them ascending, so the first sufficient key found
     * is also the smallest one.
     */
    private final Map<Integer, String> runtimeMapping;

    private final int defaultRuntime;

    /**
     * Leaves the native specification null and the mapping empty, so getQueueNameForRuntime throws
     * for any runtime.
     */
    public RMSHandler()
    {
        this.defaultNativeSpecification = null;
        this.defaultRuntime = 0;
        this.runtimeMapping = new TreeMap<Integer, String>();
    }

    public RMSHandler(SystemConfig config)
    {
        super();
        defaultNativeSpecification = config.getRMSNativeSpecifications();
        runtimeMapping = new TreeMap<Integer, String>();

        Properties queueMappings = config.getRMSQueueMapping();
        for (String key : queueMappings.stringPropertyNames())
        {
            // A property key that is not an integer makes Integer.parseInt throw
            // NumberFormatException from the constructor.
            runtimeMapping.put(Integer.parseInt(key), queueMappings.getProperty(key));
        }

        defaultRuntime = config.getRMSDefaultRuntime();
    }

    public String getQueueNameForRuntime(int maxRuntime) throws ClusterException
    {
        if (maxRuntime == 0)
        {
            maxRuntime = defaultRuntime;
        }

        // Adds a 10 percent margin, truncated to an int. For example, 100 becomes 110; with keys
        // 60, 120 and 240, queue 120 is chosen.
        maxRuntime = (int) (maxRuntime * 1.1);

        Iterator<Integer> iterator = runtimeMapping.keySet().iterator();
        while (iterator.hasNext())
        {
            int runtimeKey = iterator.next();
            if (runtimeKey >= maxRuntime)
            {
                return runtimeMapping.get(runtimeKey);
            }
        }

        // Also reached for every call when the mapping is empty; the message reports the runtime
        // including the margin.
        throw new ClusterException("There's no queue where job can be run with " + maxRuntime + " min maximal runtime");
    }

    public abstract void submit(Task task) throws ClusterException;

    public abstract void abort(Task task) throws ClusterException;

    public abstract void refreshJobStatus(Task task) throws ClusterException;

    public abstract void init() throws ClusterException;

    public abstract void exitSession() throws ClusterException;
}
