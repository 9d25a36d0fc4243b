package ch.torrivo.bee.workflowmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * E-mail of the started daemon: a workflow that reaches a final state is mailed to its address through
 * the SMTP server on port 25 of email.notifier.host, here GreenMail on 127.0.0.1.
 */
public class EmailNotificationTest
{
    private static GreenMail smtp;

    private static DaemonTestSupport daemon;

    private static String workflow(String emailAttribute)
    {
        return "<workflow name=\"mailed\"" + emailAttribute + "><hosts><run_on>local_host</run_on></hosts>"
                + "<modules><module name=\"m\" required_runtime_minutes=\"5\"><executable><path>/bin/true</path></executable>"
                + "<output><datasets><dataset name=\"out\" type=\"OUT\" relevant=\"true\"/></datasets></output></module></modules></workflow>";
    }

    @BeforeClass
    public static void start() throws Exception
    {
        smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        // Each line replaces the key of the same name in etc/system.config.
        daemon = new DaemonTestSupport("email.notifier.user = bee@localhost", "email.notifier.host = 127.0.0.1",
                "email.notifier.subjectprefix = [bee test]");
        daemon.start();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        daemon.stop();
        smtp.stop();
    }

    @Test
    public void finishedWorkflowIsMailedToItsAddress() throws Exception
    {
        String mailed = daemon.submit(workflow(" email=\"someone@example.org\""));
        String silent = daemon.submit(workflow(""));
        daemon.waitForStatus(mailed, "COMPLETE", 30);
        daemon.waitForStatus(silent, "COMPLETE", 30);

        // Waits for the first mail; the short pause then gives a mail for the second workflow time
        // to arrive before they are counted.
        assertTrue(smtp.waitForIncomingEmail(10000, 1));
        Thread.sleep(500);
        MimeMessage[] received = smtp.getReceivedMessages();
        assertEquals("one mail, none for the workflow without address", 1, received.length);
        // Subject is the prefix, a space, then the process id and final state each in brackets.
        assertEquals("[bee test] Process [" + mailed + "] in State [COMPLETE]", received[0].getSubject());
        assertEquals("someone@example.org", received[0].getAllRecipients()[0].toString());
        assertEquals("bee@localhost", received[0].getFrom()[0].toString());
        assertTrue(GreenMailUtil.getBody(received[0]).contains("Process ID: " + mailed));
    }
}
