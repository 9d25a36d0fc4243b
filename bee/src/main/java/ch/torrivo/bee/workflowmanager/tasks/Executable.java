/*
 * Holds what is needed to run one task: the program path, its argument list, the work directory,
 * and memory, runtime and CPU requests, plus optional files for standard error and output. Task
 * keeps one instance and returns it from getExecutable. Path, arguments and directory are fixed at
 * construction, while the limits and output files can be changed later through setters.
 */
package ch.torrivo.bee.workflowmanager.tasks;

import java.util.List;

import org.apache.commons.vfs2.FileObject;

/**
 * POJO class for holding parameters of an executable.
 */
public class Executable
{
    private final String execPath;
    /**
     * Stored as passed rather than copied, so later changes the caller makes to this list show up
     * here.
     */
    private final List<String> arguments;
    private final FileObject workDir;
    
    private int maxMemory;
    private int maxRuntime;
    private int numberOfRequestedCpus;
    
    /**
     * Both stay null until their setters are called, since neither constructor sets them.
     */
    private FileObject stdErrFile;
    private FileObject stdOutFile;
    
    public Executable(String execPath, List<String> arguments, FileObject workDir,
            int maxMemory, int maxRuntime)
    {
        super();
        this.execPath = execPath;
        this.arguments = arguments;
        this.workDir = workDir;
        this.maxMemory = maxMemory;
        this.maxRuntime = maxRuntime;
        // Both constructors start with one requested CPU.
        this.setNumberOfRequestedCpus(1);
    }

    public Executable(String execPath, List<String> arguments, FileObject workDir)
    {
        super();
        this.execPath = execPath;
        this.arguments = arguments;
        this.workDir = workDir;
        // Without explicit limits, memory and runtime start at 0 until setMaxMemory or
        // setMaxRuntime changes them.
        this.maxMemory = 0;
        this.maxRuntime = 0;
        this.setNumberOfRequestedCpus(1);
    }
    
    public String getExecPath()
    {
        return execPath;
    }

    public List<String> getArguments()
    {
        return arguments;
    }

    public FileObject getWorkDir()
    {
        return workDir;
    }

    public int getMaxMemory()
    {
        return maxMemory;
    }
    
    public void setMaxMemory(int maxMemory)
    {
        this.maxMemory = maxMemory;
    }

    public int getMaxRuntime()
    {
        return maxRuntime;
    }
    
    public void setMaxRuntime(int maxRuntime)
    {
        this.maxRuntime = maxRuntime;
    }

    public FileObject getStdErrFile()
    {
        return stdErrFile;
    }

    public void setStdErrFile(FileObject stdErrFile)
    {
        this.stdErrFile = stdErrFile;
    }

    public FileObject getStdOutFile()
    {
        return stdOutFile;
    }

    public void setStdOutFile(FileObject stdOutFile)
    {
        this.stdOutFile = stdOutFile;
    }

    public int getNumberOfRequestedCpus() {
		return numberOfRequestedCpus;
	}

	public void setNumberOfRequestedCpus(int numberOfRequestedCpus) {
		this.numberOfRequestedCpus = numberOfRequestedCpus;
	}
}
