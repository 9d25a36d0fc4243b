package ch.torrivo.ethz.imsb.openbisconnector.datasets;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import ch.torrivo.cisd.openbis.common.api.client.OpenbisDataStore;
import ch.torrivo.ethz.imsb.openbisconnector.OpenBisConnection;
import ch.torrivo.ethz.imsb.openbisconnector.OpenBisData;

/**
 * Stand-in for the openBIS connector's dataset source (the connector can't be had here): it reads
 * the datasets, their files and metadata from the openBIS data store folder of the connection (see
 * {@link OpenbisDataStore}). A dataset's attributes are 1_SPACE and 2_PROJECT (from its experiment
 * identifier /SPACE/PROJECT/EXPERIMENT), 3_CODE, EXPERIMENT_NAME, SAMPLE_NAME (the last part of
 * its sample identifier) and its properties.
 */
public class OpenBisDatasetSource implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final OpenBisConnection connection;

    public OpenBisDatasetSource(OpenBisConnection connection)
    {
        this.connection = connection;
    }

    public List<OpenBisData> getDatasetsByType(String datasetTypeCode)
    {
        OpenbisDataStore dataStore = connection.getDataStore();
        List<OpenBisData> datasets = new ArrayList<OpenBisData>();
        for (String code : dataStore.listDataSetCodes())
        {
            Properties metadata = dataStore.getDataSetMetadata(code);
            if (datasetTypeCode.equals(metadata.getProperty("type")))
            {
                String[] experiment = metadata.getProperty("experiment", "").split("/");
                String sample = metadata.getProperty("sample", "");
                Map<String, String> attributes = new HashMap<String, String>(OpenbisDataStore.getPrefixedProperties(metadata));
                attributes.put("1_SPACE", experiment.length > 1 ? experiment[1] : "");
                attributes.put("2_PROJECT", experiment.length > 2 ? experiment[2] : "");
                attributes.put("3_CODE", code);
                attributes.put("EXPERIMENT_NAME", experiment.length > 3 ? experiment[3] : "");
                attributes.put("SAMPLE_NAME", sample.substring(sample.lastIndexOf('/') + 1));
                datasets.add(new OpenBisData(attributes));
            }
        }
        return datasets;
    }

    /** The paths of the dataset's files, relative to its folder. */
    public List<String> getFiles(String datasetCode)
    {
        List<String> files = new ArrayList<String>();
        addFiles(connection.getDataStore().getDataSetFolder(datasetCode), "", files);
        return files;
    }

    private static void addFiles(File folder, String prefix, List<String> files)
    {
        File[] children = folder.listFiles();
        if (children != null)
        {
            java.util.Arrays.sort(children);
            for (File child : children)
            {
                if (child.isDirectory())
                {
                    addFiles(child, prefix + child.getName() + "/", files);
                } else
                {
                    files.add(prefix + child.getName());
                }
            }
        }
    }

    /** A link to the file in the data store folder. */
    public String getLinkOfFile(String datasetCode, String filePath)
    {
        return new File(connection.getDataStore().getDataSetFolder(datasetCode), filePath).toURI().toString();
    }

    public InputStream getFile(String datasetCode, String filePath)
    {
        try
        {
            return new FileInputStream(new File(connection.getDataStore().getDataSetFolder(datasetCode), filePath));
        } catch (FileNotFoundException e)
        {
            throw new IllegalArgumentException("Dataset " + datasetCode + " has no file " + filePath, e);
        }
    }
}
