/*
 * Runs DRMAA jobs as local processes and does not hand them to a cluster resource manager. Each
 * process is kept under a job id counted up from 1, and status and terminate calls are answered
 * from that process.
 */
package ch.torrivo.bee.stubs.drmaa;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ggf.drmaa.AlreadyActiveSessionException;
import org.ggf.drmaa.DrmaaException;
import org.ggf.drmaa.InvalidJobException;
import org.ggf.drmaa.JobInfo;
import org.ggf.drmaa.JobTemplate;
import org.ggf.drmaa.NoActiveSessionException;
import org.ggf.drmaa.Session;
import org.ggf.drmaa.SimpleJobTemplate;
import org.ggf.drmaa.Version;

/**
 * Stand-in for a DRMAA session of a cluster's resource manager (which can't be had here): runs each
 * job template as a local process in its working directory, appending its output and error to the
 * template's paths ("[host]:path"). A running process is RUNNING, one that exited with 0 is DONE, any
 * other exit (or a program that could not be started) is FAILED; TERMINATE ends the process. Only the
 * members bee calls are implemented.
 */
public class LocalSession implements Session
{
    /** Job id to its process; null for a job whose program could not be started. */
    private final Map<String, Process> jobs = Collections.synchronizedMap(new HashMap<String, Process>());

    private int lastJobId;

    private String contact;

    @Override
    public synchronized void init(String contactString) throws DrmaaException
    {
        if (contact != null)
        {
            throw new AlreadyActiveSessionException("The session is already initialised");
        }
        contact = contactString == null || contactString.isEmpty() ? "localhost" : contactString;
    }

    @Override
    public synchronized void exit() throws DrmaaException
    {
        checkActive();
        contact = null;
    }

    @Override
    public JobTemplate createJobTemplate() throws DrmaaException
    {
        checkActive();
        return new SimpleJobTemplate();
    }

    @Override
    public void deleteJobTemplate(JobTemplate jobTemplate) throws DrmaaException
    {
        checkActive();
    }

    @Override
    public String runJob(JobTemplate jobTemplate) throws DrmaaException
    {
        checkActive();
        List<String> command = new ArrayList<String>();
        command.add(jobTemplate.getRemoteCommand());
        if (jobTemplate.getArgs() != null)
        {
            for (Object arg : jobTemplate.getArgs())
            {
                command.add(String.valueOf(arg));
            }
        }
        ProcessBuilder builder = new ProcessBuilder(command).redirectInput(new File("/dev/null"))
                .redirectOutput(Redirect.appendTo(file(jobTemplate.getOutputPath())))
                .redirectError(Redirect.appendTo(file(jobTemplate.getErrorPath())));
        if (jobTemplate.getWorkingDirectory() != null)
        {
            builder.directory(new File(jobTemplate.getWorkingDirectory()));
        }
        Process process;
        try
        {
            process = builder.start();
        } catch (IOException e)
        {
            process = null;
        }
        synchronized (this)
        {
            String jobId = String.valueOf(++lastJobId);
            jobs.put(jobId, process);
            return jobId;
        }
    }

    /** The file of a DRMAA path "[host]:path"; no path discards. */
    private static File file(String path)
    {
        return new File(path == null ? "/dev/null" : path.substring(path.indexOf(':') + 1));
    }

    @Override
    public void control(String jobId, int action) throws DrmaaException
    {
        checkActive();
        // A DRMAA session also supports suspend, resume, hold and release, but this stub throws
        // UnsupportedOperationException for every action except TERMINATE.
        if (action != TERMINATE)
        {
            throw new UnsupportedOperationException("This stand-in only terminates jobs");
        }
        Process process = job(jobId);
        if (process != null)
        {
            process.destroy();
        }
    }

    @Override
    public int getJobProgramStatus(String jobId) throws DrmaaException
    {
        checkActive();
        Process process = job(jobId);
        if (process == null)
        {
            return FAILED;
        }
        if (process.isAlive())
        {
            return RUNNING;
        }
        return process.exitValue() == 0 ? DONE : FAILED;
    }

    private Process job(String jobId) throws InvalidJobException
    {
        if (!jobs.containsKey(jobId))
        {
            throw new InvalidJobException("No job " + jobId + " in this session");
        }
        return jobs.get(jobId);
    }

    private void checkActive() throws NoActiveSessionException
    {
        if (contact == null)
        {
            throw new NoActiveSessionException("The session is not initialised");
        }
    }

    @Override
    public String getContact()
    {
        return contact;
    }

    @Override
    public Version getVersion()
    {
        return new Version(1, 0);
    }

    @Override
    public String getDrmSystem()
    {
        return "local processes";
    }

    @Override
    public String getDrmaaImplementation()
    {
        return LocalSession.class.getName();
    }

    /**
     * Bulk submission, synchronize and wait are part of the DRMAA session but always throw here.
     */
    @Override
    @SuppressWarnings("rawtypes")
    public List runBulkJobs(JobTemplate jobTemplate, int start, int end, int increment)
    {
        throw new UnsupportedOperationException("Not called by bee");
    }

    @Override
    @SuppressWarnings("rawtypes")
    public void synchronize(List jobIds, long timeout, boolean dispose)
    {
        throw new UnsupportedOperationException("Not called by bee");
    }

    @Override
    public JobInfo wait(String jobId, long timeout)
    {
        throw new UnsupportedOperationException("Not called by bee");
    }
}
