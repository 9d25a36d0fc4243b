/*
 * Turns a workflow's modules and input datasets into the strings a page needs to draw a graph with
 * popovers: a node array, an edge array, hidden popover content divs and a jQuery script that
 * binds each popover. Every item is keyed by its name, which appears as the node id, as the
 * anchor's rel and title, as the hidden div id, and in the init script's selectors, so the four
 * outputs must come from the same workflow to match up. Modules are always emitted before input
 * datasets. The no-argument constructor builds a fixed sample workflow instead of taking one.
 */
package ch.torrivo.bee.webclient.graphview;

import ch.torrivo.bee.workflowmanager.module.ModuleState;
import ch.torrivo.bee.workflowmanager.rest.dto.DatasetDTO;
import ch.torrivo.bee.workflowmanager.rest.dto.ModuleDTO;
import ch.torrivo.bee.workflowmanager.rest.dto.WorkflowDTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ModuleGraphDagreD3FormatSerializer
{

    /**
     * The sample constructor refers to these by index, so reordering changes which modules link to
     * which.
     */
    String[] moduleNames =
            { "CreateBatchFile", "CpCluster", "MergeCpCluset", "EvaluateProfiling",
                    "DataRefactoring" };

    /**
     * Read by every output method; its module list must be non-null, since each method iterates it
     * without a check.
     */
    private final WorkflowDTO workflow;

    private final String dbIcon = "/resources/images/db.svg";

    public ModuleGraphDagreD3FormatSerializer(WorkflowDTO workflow)
    {
        this.workflow = workflow;
    }

    /**
     * Builds five modules with edges CreateBatchFile→CpCluster, CreateBatchFile→MergeCpCluset,
     * CpCluster→MergeCpCluset, CpCluster→EvaluateProfiling and MergeCpCluset→DataRefactoring, plus
     * two input datasets feeding CreateBatchFile.
     */
    public ModuleGraphDagreD3FormatSerializer()
    {
        ArrayList<ModuleDTO> modules = new ArrayList<ModuleDTO>();

        ModuleDTO module = new ModuleDTO();
        module.setName(moduleNames[0]);
        module.setStatus(ModuleState.COMPLETE);
        module.setChildren(Arrays.asList(moduleNames[1], moduleNames[2]));
        modules.add(module);

        module = new ModuleDTO();
        module.setName(moduleNames[1]);
        module.setStatus(ModuleState.COMPLETE);
        module.setChildren(Arrays.asList(moduleNames[2], moduleNames[3]));
        modules.add(module);

        module = new ModuleDTO();
        module.setName(moduleNames[2]);
        module.setStatus(ModuleState.RUNNING);
        module.setChildren(Arrays.asList(moduleNames[4]));
        modules.add(module);

        module = new ModuleDTO();
        module.setName(moduleNames[3]);
        module.setStatus(ModuleState.RUNNING);
        // The last two modules get no children, which getEdges tolerates through its null check.
        modules.add(module);

        module = new ModuleDTO();
        module.setName(moduleNames[4]);
        module.setStatus(ModuleState.READY);
        modules.add(module);

        workflow = new WorkflowDTO();
        workflow.setModules(modules);

        List<DatasetDTO> datasets = new ArrayList<DatasetDTO>();
        DatasetDTO d1 = new DatasetDTO();
        d1.setId("123");
        d1.setName("inp1");
        d1.setType("IMAGES");
        datasets.add(d1);

        DatasetDTO d2 = new DatasetDTO();
        // Both datasets share id "123"; nodes are keyed by name, so they still stay distinct.
        d2.setId("123");
        d2.setName("arg1");
        d2.setType("ARGUMENTS");
        datasets.add(d2);

        List<String> inputs = new ArrayList<String>();
        inputs.add(d1.getName());
        inputs.add(d2.getName());
        // Only the first module lists inputs, so input edges point only into CreateBatchFile.
        modules.get(0).setInputNames(inputs);
        workflow.setInputs(datasets);
    }

    /**
     * Each entry gets a trailing comma and the last one is removed afterwards; with no modules and
     * no inputs the builder holds just "[" and the result is "[]".
     */
    public String getNodes()
    {
        StringBuilder nodes = new StringBuilder();
        nodes.append("[");
        for (ModuleDTO m : workflow.getModules())
        {
            nodes.append(writeNode(m)).append(",");
        }

        if (workflow.getInputs() != null && workflow.getInputs().isEmpty() == false)
        {
            for (DatasetDTO d : workflow.getInputs())
            {
                nodes.append(writeNode(d)).append(",");
            }
        }
        // Clean up the additional comma
        if (nodes.length() > 1)
        {
            nodes.deleteCharAt(nodes.length() - 1);
        }
        nodes.append("]");
        return nodes.toString();
    }

    /**
     * Dataset nodes use the db icon plus name as the link content, no color class, and the extra
     * nodeclass "dbNode".
     */
    private String writeNode(DatasetDTO d)
    {
        String datasetLabel =
                "<img height=\"80px\" width=\"80px\" src=\"" + dbIcon + "\"></img>"
                        + d.getName();
        String dataLabel = createPopOver(d.getName(), datasetLabel);
        return "{'id': '" + d.getName() + "', 'value' : {'label': '" + dataLabel
                + "', 'nodeclass':'dbNode'}}";
    }

    /**
     * Module nodes carry only id and label; the label's button color comes from getColorClass.
     */
    String writeNode(ModuleDTO module)
    {
        String moduleLabel = createPopOver(module);
        return "{'id': '" + module.getName() + "', 'value' : {'label': '" + moduleLabel + "'}}";
    }

    private String createPopOver(ModuleDTO module)
    {
        return createPopOver(module.getName(), module.getName(), getColorClass(module));
    }

    private String createPopOver(String name, String linkContent)
    {
        return createPopOver(name, linkContent, null);
    }

    /**
     * The name goes into both data-original-title and rel; getModuleInitScript later selects
     * anchors by that rel value. A null style yields class "btn ".
     */
    private String createPopOver(String name, String linkContent, String extraStyleClass)
    {
        if (extraStyleClass == null)
            extraStyleClass = "";
        String html =
                "<a data-container=\"body\" onmouseout=\"keepShowing(this);\" class=\"btn "
                        + extraStyleClass
                        + "\" data-toggle=\"popover\" title=\"\" "
                        + "html=\"true\" role=\"button\" "
                        + "data-original-title=\"" + name + "\" rel=\""
                        + name + "\">";
        html += linkContent + "</a>";
        return html;
    }

    /**
     * Lists status, start time and task count (0 when the task list is null), followed by a More
     * link that calls selectModule with the module name.
     */
    private String generatePopoverContent(ModuleDTO module)
    {
        StringBuilder html = new StringBuilder();
        html.append("Status: " + module.getStatus() + "\n");
        html.append("Started at: " + module.getStartTime() + "\n");
        html.append("Number of tasks: "
                + (module.getTasks() == null ? 0 : module.getTasks().size()));
        html.append("\n<a onclick=\"javascript:selectModule(\'" + module.getName()
                + "\')\">More</a>");
        return generatePopoverContent(module.getName(), html.toString());
    }

    /**
     * The div is hidden and its id equals the name, so the popover script can copy its HTML when
     * the popover opens.
     */
    private String generatePopoverContent(String name, String content)
    {
        StringBuilder html = new StringBuilder();
        html.append("<div style=\"display:none;\" id=\"" + name + "\"> <label  class=\"historyText\">");
        html.append(content);
        html.append("</label></div>");
        return html.toString();
    }

    /**
     * Check order sets precedence: aborted or error wins over complete, complete over warning, and
     * warning over running; any other state gets btn-default. The status must be non-null.
     */
    private String getColorClass(ModuleDTO module)
    {
        ModuleState status = module.getStatus();
        if (status.isAborted() || status.isError())
        {
            return "btn-danger";
        }
        if (status.isComplete())
        {
            return "btn-success";
        }
        if (status.isWarning())
        {
            return "btn-warning";
        }
        if (status.isRunning())
        {
            return "btn-primary";
        }
        return "btn-default";
    }

    /**
     * Per module, child edges are written first and then input edges, e.g. the sample's first
     * module yields CreateBatchFile→CpCluster, CreateBatchFile→MergeCpCluset, inp1→CreateBatchFile
     * and arg1→CreateBatchFile.
     */
    public String getEdges()
    {
        StringBuilder edges = new StringBuilder();
        edges.append("[");
        for (ModuleDTO m : workflow.getModules())
        {
            if (m.getChildren() != null)
            {
                for (String child : m.getChildren())
                {
                    edges.append(writeEdge(m.getName(), child)).append(",");
                }
            }
            writeInputEdges(edges, m);
        }
        if (edges.length() > 1)
        {
            edges.deleteCharAt(edges.length() - 1);
        }
        edges.append("]");
        return edges.toString();
    }

    /**
     * Every dataset whose name equals an input name adds one edge from dataset to module; a name
     * with no matching dataset adds none, and duplicate dataset names add duplicate edges. The
     * trailing commas are trimmed by getEdges.
     */
    void writeInputEdges(StringBuilder edges, ModuleDTO m)
    {
        if (workflow.getInputs() != null && m.getInputNames() != null)
        {
            for (String name : m.getInputNames())
            {
                for (DatasetDTO dto : workflow.getInputs())
                {
                    if (dto.getName().equals(name))
                    {
                        edges.append(writeEdge(name, m.getName())).append(",");
                    }
                }
            }
        }
    }

    /**
     * Edge keys are double-quoted, unlike the single-quoted keys in node entries.
     */
    private String writeEdge(String u, String v)
    {
        return "{ \"u\": \"" + u + "\",     \"v\": \"" + v + "\"}";
    }

    /**
     * Produces one hidden div per module, then one per input dataset, matching the order of
     * getNodes.
     */
    public String getPopOverContents()
    {
        StringBuilder contents = new StringBuilder();
        for (ModuleDTO m : workflow.getModules())
        {
            contents.append(generatePopoverContent(m));
        }
        if (workflow.getInputs() != null)
        {
            for (DatasetDTO d : workflow.getInputs())
            {
                contents.append(generatePopoverContent(d));
            }
        }
        return contents.toString();
    }

    /**
     * Dataset popovers show name, type and id, with no action link.
     */
    private String generatePopoverContent(DatasetDTO d)
    {
        StringBuilder html = new StringBuilder();
        html.append("Name: " + d.getName() + "\n");
        html.append("type: " + d.getType() + "\n");
        html.append("Id: " + d.getId());

        return generatePopoverContent(d.getName(), html.toString());
    }

    /**
     * One popover binding per module and per input dataset, concatenated with no separator.
     */
    public String getPopoverInitScript()
    {
        StringBuilder script = new StringBuilder();
        for (ModuleDTO m : workflow.getModules())
        {
            script.append(getModuleInitScript(m.getName()));
        }
        if (workflow.getInputs() != null)
        {
            for (DatasetDTO d : workflow.getInputs())
            {
                script.append(getModuleInitScript(d.getName()));
            }
        }
        return script.toString();
    }

    /**
     * For the name "inp1" this yields $('[rel="inp1"]').popover({html : true,content: function() {
     * return $('#inp1').html();}}); so the content is read from the hidden div each time the
     * popover is shown.
     */
    private String getModuleInitScript(String name)
    {
        StringBuilder script = new StringBuilder();
        script.append("$('[rel=\"" + name + "\"]').popover({");
        script.append("html : true,");
        script.append("content: function() { ");
        script.append("   return $('#" + name + "').html();");
        script.append("}});");
        return script.toString();
    }
}
