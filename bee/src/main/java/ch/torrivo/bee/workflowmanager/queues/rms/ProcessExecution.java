/*
 * A Runnable that starts one task's executable as a local process, waits for it, and records the
 * outcome in the task's state. run and abort synchronize on the same instance. Either the abort
 * lands before the process starts and run returns early, or the process already exists and abort
 * destroys it. The process gets its working directory and its stdout and stderr files from the
 * task's Executable. If the start fails, the exception message is written to the stderr file.
 */
package ch.torrivo.bee.workflowmanager.queues.rms;

import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;
import ch.torrivo.bee.workflowmanager.tasks.Executable;
import ch.torrivo.bee.workflowmanager.tasks.Task;
import ch.torrivo.bee.workflowmanager.tasks.TaskState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.slf4j.Logger;

class ProcessExecution implements Runnable {

	private static final Logger log = LoggerCreator.getLogger(
			LoggerFunction.OPERATION, ProcessExecution.class);

	private final Task task;

	/**
	 * Null until run() starts the process; it is assigned inside the lock that abort() also takes.
	 */
	private Process process;

	public ProcessExecution(Task task) {
		this.task = task;
	}

	@Override
	public void run() {
		// Started under the lock of abort(), so an execution aborted while it waited in the
		// pool's queue never starts its process.
		synchronized (this) {
			if (task.getState() == TaskState.ABORTED) {
				return;
			}
			try {
				process = createAndStartProcess();
			} catch (IOException e) {
				// The task is marked FAILED before the error is written to its stderr file.
				task.changeState(TaskState.FAILED);
				log.error("{}: failed to create the process.",
						task.getLoggingContext(), e);
				writeStdErr(e);
				return;
			}
			task.changeState(TaskState.RUNNING);
		}
		boolean finished = false;

		// An interrupt, for example from shutdownNow, is only logged and the wait resumes; the
		// loop ends only when the process exits.
		while (!finished) {
			try {
				process.waitFor();
				finished = true;
			} catch (InterruptedException e) {
				log.warn("{}: wait got interrupted.", task.getLoggingContext(),
						e);
			}
		}

		// Exit code 0 marks the task DONE. A nonzero exit, which a destroy normally causes, marks
		// it FAILED unless the task was already aborted.
		if (process.exitValue() == 0) {
			task.changeState(TaskState.DONE);
		} else if (task.getState() != TaskState.ABORTED) {
			task.changeState(TaskState.FAILED);
		}
	}

	private void writeStdErr(IOException e) {
		File stdErrFile = new File(task.getExecutable().getStdErrFile()
				.getName().getPath());
		// PrintWriter(File) creates the file or truncates an existing one.
		try (PrintWriter writer = new PrintWriter(stdErrFile)) {
			writer.write(e.getMessage());
		} catch (FileNotFoundException fileException) {
			log.error("{}: couldn not write into stdErr file.",
					task.getLoggingContext());
		}
	}

	private Process createAndStartProcess() throws IOException {
		Executable executable = task.getExecutable();
		ArrayList<String> cmd = new ArrayList<String>();
		cmd.add(executable.getExecPath());
		// Arguments must be non-null here; addAll throws NullPointerException on a null list.
		cmd.addAll(executable.getArguments());
		ProcessBuilder processBuilder = new ProcessBuilder(cmd);
		File workDir = new File(executable.getWorkDir().getName().getPath());
		processBuilder.directory(workDir);

		File stdErrFile = new File(executable.getStdErrFile().getName()
				.getPath());
		// Redirecting to a File truncates any previous content of that file.
		processBuilder.redirectError(stdErrFile);

		File stdOutFile = new File(executable.getStdOutFile().getName()
				.getPath());
		processBuilder.redirectOutput(stdOutFile);

		return processBuilder.start();
	}

	/**
	 * Holds the same lock as the start block in run(), so the state change and the process check
	 * cannot interleave with process creation.
	 */
	public synchronized void abort() {
		task.changeState(TaskState.ABORTED);
		if (process != null) {
			process.destroy();
		}
	}

}
