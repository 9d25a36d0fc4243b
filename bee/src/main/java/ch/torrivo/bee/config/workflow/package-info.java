/**
 * Applies JAXB's CollapsedStringAdapter to every bound String in this package, trimming values and
 * collapsing runs of inner whitespace.
 */
@XmlJavaTypeAdapters(@XmlJavaTypeAdapter(value = CollapsedStringAdapter.class, type = String.class))
package ch.torrivo.bee.config.workflow;

import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapters;
