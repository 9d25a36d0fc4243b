package ch.torrivo.cisd.openbis.dss.client.api.v1;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import ch.torrivo.cisd.common.exceptions.UserFailureException;
import ch.torrivo.cisd.openbis.common.api.client.OpenbisDataStore;
import ch.torrivo.cisd.openbis.generic.shared.api.v1.dto.Sample;
import ch.torrivo.cisd.openbis.generic.shared.api.v1.dto.SampleFetchOption;

/**
 * Stand-in for the openBIS service facade factory (openBIS can't be had here): it signs the user in
 * to the openBIS data store folder (see {@link OpenbisDataStore}) and serves it.
 */
public class OpenbisServiceFacadeFactory
{
    public static IOpenbisServiceFacade tryCreate(String user, String password, String openbisUrl, long timeoutInMillis)
    {
        final OpenbisDataStore dataStore = new OpenbisDataStore(openbisUrl);
        final String sessionToken = dataStore.login(user, password);
        return new IOpenbisServiceFacade()
            {
                @Override
                public void checkSession()
                {
                    if (!dataStore.isSessionActive(sessionToken))
                    {
                        throw new UserFailureException("Session " + sessionToken + " is not active.");
                    }
                }

                @Override
                public void logout()
                {
                    dataStore.logout(sessionToken);
                }

                @Override
                public DataSet getDataSet(String dataSetCode)
                {
                    checkSession();
                    return DataSet.tryGet(dataStore, dataSetCode);
                }

                @Override
                public List<Sample> getSamples(List<String> sampleIdentifiers, EnumSet<SampleFetchOption> fetchOptions)
                {
                    checkSession();
                    List<Sample> samples = new ArrayList<Sample>();
                    for (String identifier : sampleIdentifiers)
                    {
                        samples.add(new Sample(OpenbisDataStore.getPrefixedProperties(dataStore.getSampleMetadata(identifier))));
                    }
                    return samples;
                }

                @Override
                public List<DataSet> listDataSetsForSamples(List<String> sampleIdentifiers)
                {
                    checkSession();
                    List<DataSet> dataSets = new ArrayList<DataSet>();
                    for (String code : dataStore.listDataSetCodes())
                    {
                        DataSet dataSet = DataSet.tryGet(dataStore, code);
                        if (sampleIdentifiers.contains(dataSet.getSampleIdentifierOrNull()))
                        {
                            dataSets.add(dataSet);
                        }
                    }
                    return dataSets;
                }
            };
    }
}
