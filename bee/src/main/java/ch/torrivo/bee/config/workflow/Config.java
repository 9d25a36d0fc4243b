package ch.torrivo.bee.config.workflow;

/**
 * Interface tagging the various Workflow config objects.
 */
public interface Config
{
}
