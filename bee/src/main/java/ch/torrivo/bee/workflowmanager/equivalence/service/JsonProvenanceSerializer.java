/*
 * Converts provenance trees to and from JSON text through JAXB, setting the eclipselink.media-type
 * property so the EclipseLink MOXy provider emits JSON instead of XML. Both save and load build a
 * fresh JAXBContext over the two model classes and rethrow JAXBException as an unchecked
 * RuntimeException, which ProvenanceBuilder catches when reading a stored string.
 */
package ch.torrivo.bee.workflowmanager.equivalence.service;

import ch.torrivo.bee.workflowmanager.equivalence.model.DerivedDatasetProvenance;
import ch.torrivo.bee.workflowmanager.equivalence.model.Provenance;
import ch.torrivo.bee.workflowmanager.equivalence.model.RawDatasetProvenance;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

public class JsonProvenanceSerializer implements ProvenanceSerializer
{
    private static final String APPLICATION_JSON = "application/json";

    private static final String ECLIPSELINK_MEDIA_TYPE = "eclipselink.media-type";

    /**
     * The context knows only these two classes, so the lax any-element inputs of a derived
     * provenance can be bound back to raw or derived objects when loading.
     */
    private static final Class[] modelClasses = new Class[]
        { DerivedDatasetProvenance.class, RawDatasetProvenance.class };

    @Override
    public String save(Provenance provenance)
    {
        try
        {
            final JAXBContext jc = getJAXBContext();

            Marshaller marshaller = jc.createMarshaller();
            marshaller.setProperty(ECLIPSELINK_MEDIA_TYPE, APPLICATION_JSON);
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, false);
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            marshaller.marshal(provenance, output);

            // Unformatted output is compact and stable for comparison, and keeps whitespace inside
            // values such as module names.
            return output.toString();
        } catch (JAXBException e)
        {
            throw new RuntimeException(e);
        }
    }

    private JAXBContext getJAXBContext() throws JAXBException
    {
        return JAXBContext.newInstance(modelClasses);
    }

    @Override
    public Provenance load(String serializedProvenance)
    {
        try
        {
            final JAXBContext jc = getJAXBContext();

            final Unmarshaller unmarshaller = jc.createUnmarshaller();
            unmarshaller.setProperty(ECLIPSELINK_MEDIA_TYPE, APPLICATION_JSON);
            final StringReader source = new StringReader(serializedProvenance);

            // The result is cast to Provenance, so the text must describe one of the registered
            // root types.
            return (Provenance) unmarshaller.unmarshal(source);
        } catch (JAXBException e)
        {
            throw new RuntimeException(e);
        }
    }

}
