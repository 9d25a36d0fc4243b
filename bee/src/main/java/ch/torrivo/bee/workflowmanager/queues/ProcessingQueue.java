/*
 * Runs modules on a fixed pool of numberOfThreads threads by queueing each module in a
 * PriorityExecutor. It can also drop every module of one workflow that has not yet started.
 */
package ch.torrivo.bee.workflowmanager.queues;

import ch.torrivo.bee.workflowmanager.module.Module;
import ch.torrivo.bee.workflowmanager.workflow.Workflow;

public class ProcessingQueue {

    protected static final int DEFAULT_PRIORITY = 1;

    private final PriorityExecutor executor;

    private static class ProcessingQueueEntry implements PriorityExecutor.Important {

        private final Module module;

        public ProcessingQueueEntry(Module module) {
            this.module = module;
        }

        @Override
        public void run() {
            module.run();
        }

        @Override
        public long getPriority() {
            // Every entry has the same priority, so modules do not wait in submission order.
            return DEFAULT_PRIORITY;
        }
        
        public String getProcessId(){
        	return module.getWorkflow().getProcessId();
        }
    }

    public ProcessingQueue(int numberOfThreads) {
        executor = new PriorityExecutor(numberOfThreads);
    }

    public void submit(Module module) {
        executor.execute(new ProcessingQueueEntry(module));
    }
    
	public void removeWorkflowModules(Workflow workflow) {
		// The cast holds because submit queues ProcessingQueueEntry objects directly through
		// execute. Removing while iterating is allowed because the queue's iterator works on a
		// snapshot. Modules that are already running are not affected.
		for (Runnable r : executor.getQueue()) {
			ProcessingQueueEntry entry = (ProcessingQueueEntry) r;
			if (entry.getProcessId().equals(workflow.getProcessId())) {
				executor.remove(r);
			}
		}
	}
	
	public void stop() {
        executor.shutdown();
    }
}
