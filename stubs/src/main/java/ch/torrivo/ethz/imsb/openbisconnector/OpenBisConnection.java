package ch.torrivo.ethz.imsb.openbisconnector;

import java.io.Serializable;

import ch.torrivo.cisd.openbis.common.api.client.OpenbisDataStore;

/**
 * Stand-in for the openBIS connector's connection (the connector can't be had here): it signs the
 * user in to the openBIS data store folder (see {@link OpenbisDataStore}) that the openBIS URL
 * names; wrong credentials throw. Without a password (a user who came with an openBIS session
 * token that was checked already) it does not sign in.
 */
public class OpenBisConnection implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String openbisUrl;

    private transient OpenbisDataStore dataStore;

    public OpenBisConnection(String user, String password, String openbisUrl)
    {
        this.openbisUrl = openbisUrl;
        if (password != null)
        {
            getDataStore().login(user, password);
        }
    }

    public OpenbisDataStore getDataStore()
    {
        if (dataStore == null)
        {
            dataStore = new OpenbisDataStore(openbisUrl);
        }
        return dataStore;
    }
}
