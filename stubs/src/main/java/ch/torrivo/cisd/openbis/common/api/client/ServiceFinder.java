package ch.torrivo.cisd.openbis.common.api.client;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Stand-in for the openBIS client's service finder (openBIS can't be had here). It hands out a
 * service that answers from the openBIS data store folder (see {@link OpenbisDataStore}); only
 * isSessionActive is served.
 */
public class ServiceFinder
{
    public ServiceFinder(String applicationName, String serviceUrlSuffix)
    {
    }

    public <T> T createService(Class<T> serviceInterface, String serverUrl)
    {
        final OpenbisDataStore dataStore = new OpenbisDataStore(serverUrl);
        return serviceInterface.cast(Proxy.newProxyInstance(serviceInterface.getClassLoader(), new Class<?>[]
            { serviceInterface }, new InvocationHandler()
            {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args)
                {
                    if (method.getName().equals("isSessionActive"))
                    {
                        return dataStore.isSessionActive((String) args[0]);
                    }
                    throw new UnsupportedOperationException(method.getName() + " is not served by the openBIS stand-in");
                }
            }));
    }
}
