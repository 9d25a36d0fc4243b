package ch.torrivo.bee.stubs.drmaa;

import org.ggf.drmaa.Session;
import org.ggf.drmaa.SessionFactory;

/**
 * Stand-in for a DRMAA implementation's session factory (the Debian jar's own one needs a Grid
 * Engine installation, which can't be had here). Chosen with
 * -Dorg.ggf.drmaa.SessionFactory=ch.torrivo.bee.stubs.drmaa.LocalSessionFactory; hands out one
 * {@link LocalSession}.
 */
public class LocalSessionFactory extends SessionFactory
{
    private Session session;

    @Override
    public synchronized Session getSession()
    {
        if (session == null)
        {
            session = new LocalSession();
        }
        return session;
    }
}
