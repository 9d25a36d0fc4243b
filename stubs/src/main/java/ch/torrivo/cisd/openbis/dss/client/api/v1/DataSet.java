package ch.torrivo.cisd.openbis.dss.client.api.v1;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import ch.torrivo.cisd.openbis.common.api.client.OpenbisDataStore;

/**
 * Stand-in for the openBIS data set (openBIS can't be had here), read from its metadata file in
 * the openBIS data store folder (see {@link OpenbisDataStore}).
 */
public class DataSet
{
    private final OpenbisDataStore dataStore;

    private final String code;

    private final Properties metadata;

    DataSet(OpenbisDataStore dataStore, String code, Properties metadata)
    {
        this.dataStore = dataStore;
        this.code = code;
        this.metadata = metadata;
    }

    /** The data set of the given code, or null if the data store has none. */
    static DataSet tryGet(OpenbisDataStore dataStore, String code)
    {
        Properties metadata = dataStore.getDataSetMetadata(code);
        return metadata == null ? null : new DataSet(dataStore, code, metadata);
    }

    public String getCode()
    {
        return code;
    }

    public String getDataSetTypeCode()
    {
        return metadata.getProperty("type");
    }

    public boolean isContainerDataSet()
    {
        return !getContainedDataSets().isEmpty();
    }

    public DataSet getContainerOrNull()
    {
        return tryGet(dataStore, metadata.getProperty("container"));
    }

    public List<DataSet> getContainedDataSets()
    {
        List<DataSet> contained = new ArrayList<DataSet>();
        for (String containedCode : metadata.getProperty("contained", "").split(","))
        {
            DataSet dataSet = tryGet(dataStore, containedCode.trim());
            if (dataSet != null)
            {
                contained.add(dataSet);
            }
        }
        return contained;
    }

    public Map<String, String> getProperties()
    {
        return OpenbisDataStore.getPrefixedProperties(metadata);
    }

    public String getSampleIdentifierOrNull()
    {
        return metadata.getProperty("sample");
    }

    public String getExperimentIdentifier()
    {
        return metadata.getProperty("experiment");
    }

    /**
     * The data set's folder below the given store root, or null if it is not there.
     */
    public File tryLinkToContents(String storeRoot)
    {
        File folder = new File(storeRoot, code);
        return storeRoot != null && folder.isDirectory() ? folder : null;
    }

    public DataSetDss getDataSetDss()
    {
        return new DataSetDss();
    }

    /**
     * The data store's view of the data set.
     */
    public class DataSetDss
    {
        public String tryGetInternalPathInDataStore()
        {
            File folder = dataStore.getDataSetFolder(code);
            return folder.isDirectory() ? folder.getAbsolutePath() : null;
        }
    }
}
