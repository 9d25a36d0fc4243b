/*
 * Shows the tail of the daemon's log file in a view, optionally narrowed to lines that contain a
 * filter text. Once the configuration is injected, init sets the defaults (100 rows, empty
 * filter), reads the log path from the configuration and loads the content. After that, refresh
 * reloads the list with whatever row count and filter the page has set through the setters.
 */
package ch.torrivo.bee.webclient;

import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;
import ch.torrivo.bee.webclient.configuration.WebClientConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ManagedProperty;
import javax.faces.bean.ViewScoped;

import org.apache.commons.io.input.ReversedLinesFileReader;
import org.slf4j.Logger;

@ManagedBean
@ViewScoped
public class BeeLogViewerBackingBean implements Serializable {

    private static final long serialVersionUID = -2295473659592030392L;

    private static final Logger log =
            LoggerCreator.getLogger(LoggerFunction.OPERATION, BeeLogViewerBackingBean.class);

    @ManagedProperty("#{webClientConfiguration}")
    private transient WebClientConfiguration webClientConfiguration;

    private String logPath;

    /**
     * Upper bound on how many lines are read back from the end of the file; the setter changes it,
     * but the content changes only on the next refresh.
     */
    private int rowNumber;

    private String filter;

    private List<String> content;

    public void setWebClientConfiguration(final WebClientConfiguration webClientConfiguration) {
        this.webClientConfiguration = webClientConfiguration;
    }

    /**
     * Runs after the configuration property has been injected, which the log path lookup depends
     * on.
     */
    @PostConstruct
    private void init() {
        setRowNumber(100);
        filter = "";

        logPath = webClientConfiguration.getLogPath();

        refreshLogContent();
    }

    private void refreshLogContent() {
        content = readLastLines(logPath, rowNumber, filter);
    }

    /**
     * The log file is read backwards with the Commons IO reversed reader, so the newest lines
     * arrive first.
     */
    private List<String> readLastLines(final String logPath, int n, final String filter) {
        LinkedList<String> lastLines = new LinkedList<>();

        try (ReversedLinesFileReader fileReader = new ReversedLinesFileReader(new File(logPath))) {
            String line = null;
            // Every line read uses up one of the n rows, whether it matches or not, so the filter
            // only selects among the last n lines; with n = 100 and 3 matches in those lines, 3
            // lines are returned.
            while (n > 0 && ((line = fileReader.readLine()) != null)) {
                if (line.contains(filter)) {
                    // Lines arrive newest first, so adding each one at the front puts the result
                    // back in file order.
                    lastLines.addFirst(line);
                }
                n--;
            }
        } catch (final IOException e) {
            // On a read error, only the error is logged, and any lines collected before the
            // failure are still returned.
            log.error("Failed to read the log of the daemon.", e);
        }

        return lastLines;
    }

    public List<String> getContent() {
        return content;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(final String filter) {
        this.filter = filter;
    }

    public int getRowNumber() {
        return rowNumber;
    }

    public void setRowNumber(int rowNumber) {
        this.rowNumber = rowNumber;
    }

    /**
     * Reloads the content from the file using the current row count and filter.
     */
    public void refresh() {
        refreshLogContent();
    }

}
