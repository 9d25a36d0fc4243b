/*
 * Records which host a module runs on and the set of hosts its output directory is staged to. The
 * String overloads upper-case their input and match it to a Host constant name, so "local_host"
 * becomes LOCAL_HOST. Unknown names are logged and thrown as WorkflowException, and null fails at
 * toUpperCase.
 */
package ch.torrivo.bee.config.workflow;

import ch.torrivo.bee.config.Host;
import ch.torrivo.bee.exceptions.WorkflowException;
import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;

import java.util.Set;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.slf4j.Logger;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "hosts", propOrder =
        { "runOn", "stageOutDirTo" })
public class HostsConfig
{
    private static final Logger operationLogger =
            LoggerCreator.getLogger(LoggerFunction.OPERATION, HostsConfig.class);

    // JAXB fills this through the XmlEnumValue strings on Host and does not call setRunOn, so only
    // the String setter's parsing is skipped.
    @XmlElement(name = "run_on")
    private Host runOn;

    // A TreeSet orders Host values by declaration order, LOCAL_HOST before CLUSTER_HOST, and a
    // repeated host is stored once.
    @XmlElement(name = "stage_out_dir_to")
    private Set<Host> stageOutDirTo = new TreeSet<Host>();

    public HostsConfig()
    {
    }

    // Example: "Cluster_Host" upper-cases to "CLUSTER_HOST" and matches that constant. "cluster"
    // throws.
    public void setRunOn(String runOn) throws WorkflowException
    {
        try
        {
            this.runOn = Host.valueOf(runOn.toUpperCase());
        } catch (IllegalArgumentException e)
        {
            operationLogger.error("Error while reading in workflow description file the "
                    + "hosts 'run_on' element: the specified value '{}' is not allowed. "
                    + "Please check the workflow XML file.", runOn);
            throw new WorkflowException("Error while reading in workflow description file the "
                    + "hosts 'run_on' element: the specified value '" + runOn + "' is not allowed. "
                    + "Please check the workflow XML file.", e);
        }
    }

    public void setRunOn(Host runOn)
    {
        this.runOn = runOn;
    }

    public Host getRunOn()
    {
        return runOn;
    }

    // Adding a host already present leaves the set unchanged. An unknown name throws before
    // anything is added.
    public void addStageOutDirTo(String stageOutDirTo) throws WorkflowException
    {
        try
        {
            this.stageOutDirTo.add(Host.valueOf(stageOutDirTo.toUpperCase()));
        } catch (IllegalArgumentException e)
        {
            operationLogger.error("Error while reading in workflow description file the "
                    + "hosts 'stage_out_dir_to' element: the specified value '{}' is not allowed. "
                    + "Please check the workflow XML file.", stageOutDirTo);
            throw new WorkflowException("Error while reading in workflow description file the "
                    + "hosts \"stage_out_dir_to\" element: the specified value \"" + stageOutDirTo
                    + "\" is not allowed. " + "Please check the workflow XML file.", e);
        }
    }

    public Set<Host> getStageOutDirTo()
    {
        return stageOutDirTo;
    }

}
