/*
 * Chooses which cached datasets to evict so that at least the needed free space is freed, and
 * ideally also a configured eviction amount. select counts how often each candidate dataset is an
 * input to modules of pending workflows. It drops every dataset read by a running workflow's
 * module that cannot release its inputs. It then walks the remaining candidates group by group,
 * from the lowest to the highest frequency, taking each group's datasets in ascending size order,
 * and stops once both targets are covered. sortByValues provides the orderings and
 * getOptimalEvictionSize turns the configured eviction size into an absolute amount.
 */
package ch.torrivo.bee.workflowmanager.storage.cache;

import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;
import ch.torrivo.bee.workflowmanager.dataset.Dataset;
import ch.torrivo.bee.workflowmanager.module.Module;
import ch.torrivo.bee.workflowmanager.workflow.Workflow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class ModuleStateEvictionPolicy implements EvictionPolicy
{
    private static final Logger operationLogger = LoggerCreator.getLogger(LoggerFunction.OPERATION,
            ModuleStateEvictionPolicy.class);

    // eviction size is a percentage; with a negative maxCacheSize it refers to the current cache size
    private final boolean clusterCacheEvictionSizePercent;

    /**
     * A negative value means there is no fixed maximum, so a percentage eviction size is taken of
     * the current cache size instead.
     */
    private final long maxCacheSize;

    /**
     * Read as a percentage when clusterCacheEvictionSizePercent is set, otherwise used directly as
     * the amount to evict.
     */
    private final long clusterCacheEvictionSize;

    public ModuleStateEvictionPolicy(boolean clusterCacheEvictionSizePercent, long maxCacheSize,
            long clusterCacheEvictionSize)
    {

        this.clusterCacheEvictionSizePercent = clusterCacheEvictionSizePercent;
        this.maxCacheSize = maxCacheSize;
        this.clusterCacheEvictionSize = clusterCacheEvictionSize;
    }

    @Override
    public List<String> select(Map<String, ClusterDatasetCache.DatasetCacheEntry> toSelectDatasets,
            Collection<Workflow> runningWorkflows, Collection<Workflow> pendingWorkflows, long neededFreeSpace,
            long currentSize)
    {

        // Every candidate starts at frequency 0, so datasets used by no pending workflow sort
        // first; sizes are kept in a separate map because running workflows remove candidates only
        // from the frequency map.
        Map<String, Integer> datasetFrequencies = new HashMap<String, Integer>(toSelectDatasets.size());
        Map<String, Long> datasetSizes = new HashMap<String, Long>(toSelectDatasets.size());

        for (String datasetId : toSelectDatasets.keySet())
        {
            datasetFrequencies.put(datasetId, 0);
            datasetSizes.put(datasetId, toSelectDatasets.get(datasetId).getSize());
        }

        operationLogger.debug("Count of currently pending workflows is {}.", pendingWorkflows.size());

        // count the occurrence of datasets among all pending workflows
        for (Workflow workflow : pendingWorkflows)
        {
            List<Module> modules = workflow.getAllModules();
            for (Module module : modules)
            {
                Collection<Dataset> inputDatasets = module.getInputDatasets().values();
                for (Dataset inputDataset : inputDatasets)
                {
                    // Only datasets which are part of our lookup map are interesting
                    if (inputDataset.getId() != null && datasetFrequencies.containsKey(inputDataset.getId()))
                    {
                        // Counts once per use, so a dataset read by two modules, in one workflow
                        // or in two, reaches 2.
                        datasetFrequencies.put(inputDataset.getId(), datasetFrequencies.get(inputDataset.getId()) + 1);
                    }
                }
            }
        }

        operationLogger.debug("Count of currently running workflows is {}.", runningWorkflows.size());

        for (Workflow workflow : runningWorkflows)
        {
            List<Module> modules = workflow.getAllModules();
            for (Module module : modules)
            {
                // Only modules that still hold their inputs protect them; inputs of modules that
                // can release them stay candidates.
                if (!module.canReleaseInputs())
                {
                    Collection<Dataset> inputDatasets = module.getInputDatasets().values();
                    // this is running workflow, add inputs of module to "greylist"
                    for (Dataset inputDataset : inputDatasets)
                    {
                        // remove active workflow members from candidate list
                        datasetFrequencies.remove(inputDataset.getId());

                        // early end, candidate list is empty
                        if (datasetFrequencies.size() <= 0)
                        {
                            return new ArrayList<String>();
                        }
                    }
                }
            }
        }

        // sort the other datasets by their appearance in the queue starting from
        // the least common to the most common
        Map<String, Integer> sortedDatasetFrequencies = sortByValues(datasetFrequencies);

        // now we select the needed datasets for eviction
        Map<String, Long> selectedDatasetSizes = new LinkedHashMap<String, Long>();
        List<String> selectedDatasets = new ArrayList<String>();

        int lastFrequency = 0; // 0 is the smallest frequency possible

        // In percent mode with maxCacheSize 1000 and eviction size 20 this gives 200, so selection
        // goes on past neededFreeSpace until 200 has also been collected.
        long optimalEvictionSize = getOptimalEvictionSize(currentSize);

        for (Map.Entry<String, Integer> entry : sortedDatasetFrequencies.entrySet())
        {
            // Entries arrive in ascending frequency, so a new value means the current group is
            // complete; if the first entry's frequency is above 0, the empty group flushed here
            // adds nothing.
            if (lastFrequency == entry.getValue())
            {
                // add to list
                selectedDatasetSizes.put(entry.getKey(), datasetSizes.get(entry.getKey()));
            }
            else
            {
                // sort the selected datasets by sizes and check whether we can stop
                Map<String, Long> sortedSelectedDatasetSizes = sortByValues(selectedDatasetSizes);

                for (String datasetId : sortedSelectedDatasetSizes.keySet())
                {
                    selectedDatasets.add(datasetId);
                    // Both counters drop together; with needed 50, optimal 200 and sizes 30 then
                    // 40 they reach -20 and 130, so the walk continues.
                    neededFreeSpace -= datasetSizes.get(datasetId);
                    optimalEvictionSize -= datasetSizes.get(datasetId);

                    if (neededFreeSpace <= 0 && optimalEvictionSize <= 0)
                    {
                        operationLogger.debug(printDatasetList(selectedDatasets));
                        return selectedDatasets;
                    }
                }

                // frequency has risen
                selectedDatasetSizes.clear();
                // The entry that closed the previous group opens the next one, otherwise it would
                // never be considered.
                selectedDatasetSizes.put(entry.getKey(), datasetSizes.get(entry.getKey()));
                lastFrequency = entry.getValue();
            }
        }

        // handle the datasets of the last frequency group
        if (selectedDatasetSizes.size() > 0)
        {
            // sort the selected datasets by sizes and check whether we can stop
            Map<String, Long> sortedSelectedDatasetSizes = sortByValues(selectedDatasetSizes);

            // Groups are flushed only when a higher frequency follows, so the highest group is
            // still unprocessed at this point.
            for (String datasetId : sortedSelectedDatasetSizes.keySet())
            {
                selectedDatasets.add(datasetId);
                neededFreeSpace -= datasetSizes.get(datasetId);
                optimalEvictionSize -= datasetSizes.get(datasetId);

                if (neededFreeSpace <= 0 && optimalEvictionSize <= 0)
                {
                    operationLogger.debug(printDatasetList(selectedDatasets));
                    return selectedDatasets;
                }
            }
        }

        // we can't find a sufficient set
        List<String> readyToEvictDatasets = new ArrayList<String>();
        // Here every candidate has been added; the whole list is returned if it covers the needed
        // space, otherwise nothing is selected.
        if (neededFreeSpace <= 0) // we got enough for space for needed free space, just not the optimal one
        {
            readyToEvictDatasets = selectedDatasets;
        }

        operationLogger.debug(printDatasetList(readyToEvictDatasets));
        return readyToEvictDatasets;
    }

    /**
     * Returns a new insertion-ordered map in ascending value order; Collections.sort is stable, so
     * ties keep the source map's iteration order.
     */
    public static <K, V extends Comparable<V>> Map<K, V> sortByValues(Map<K, V> map)
    {
        List<Map.Entry<K, V>> entries = new LinkedList<Map.Entry<K, V>>(map.entrySet());

        Collections.sort(entries, new Comparator<Map.Entry<K, V>>()
            {
                @Override
                public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2)
                {
                    return o1.getValue().compareTo(o2.getValue());
                }
            });

        Map<K, V> sortedMap = new LinkedHashMap<K, V>();

        for (Map.Entry<K, V> entry : entries)
        {
            sortedMap.put(entry.getKey(), entry.getValue());
        }

        return sortedMap;
    }

    /**
     * The product is formed before dividing, so the result is truncated once: 1999 at 10 percent
     * gives 199.
     */
    long getOptimalEvictionSize(long currentSize)
    {
        if (clusterCacheEvictionSizePercent)
        {
            if (maxCacheSize < 0)
            {
                return (currentSize * clusterCacheEvictionSize) / 100;
            }
            else
            {
                return (maxCacheSize * clusterCacheEvictionSize) / 100;
            }
        }
        else
        {
            return clusterCacheEvictionSize;
        }
    }

    /**
     * Each id is quoted and followed by a space, so a non-empty list leaves a trailing space in
     * the message.
     */
    private String printDatasetList(List<String> datasetList)
    {
        StringBuilder builder = new StringBuilder();

        builder.append("Found " + datasetList.size() + " datasets ready to evict.");

        if (datasetList.size() > 0)
        {
            builder.append(" Datasets to evict are: ");
            for (String datasetId : datasetList)
            {
                builder.append("\"" + datasetId + "\" ");
            }
        }
        return builder.toString();
    }
}
