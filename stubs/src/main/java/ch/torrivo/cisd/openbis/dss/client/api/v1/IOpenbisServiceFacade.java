package ch.torrivo.cisd.openbis.dss.client.api.v1;

import java.util.EnumSet;
import java.util.List;

import ch.torrivo.cisd.openbis.generic.shared.api.v1.dto.Sample;
import ch.torrivo.cisd.openbis.generic.shared.api.v1.dto.SampleFetchOption;

/**
 * Stand-in for the openBIS service facade (openBIS can't be had here).
 */
public interface IOpenbisServiceFacade
{
    void checkSession();

    void logout();

    DataSet getDataSet(String dataSetCode);

    List<Sample> getSamples(List<String> sampleIdentifiers, EnumSet<SampleFetchOption> fetchOptions);

    List<DataSet> listDataSetsForSamples(List<String> sampleIdentifiers);
}
