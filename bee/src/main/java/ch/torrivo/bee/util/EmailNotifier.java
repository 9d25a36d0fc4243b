package ch.torrivo.bee.util;

import ch.torrivo.bee.logging.LoggerCreator;
import ch.torrivo.bee.logging.LoggerFunction;
import ch.torrivo.bee.workflowmanager.dataset.Dataset;
import ch.torrivo.bee.workflowmanager.dataset.DatasetProperty;
import ch.torrivo.bee.workflowmanager.workflow.Workflow;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;

/**
 * Class that can send email notification to users regarding their processes and modules.
 */
public class EmailNotifier
{
	/**
	 * Every mail failure below is logged here and nowhere else, because no exception leaves this
	 * class.
	 */
	private static final Logger operationLogger = LoggerCreator.getLogger(LoggerFunction.OPERATION,
			EmailNotifier.class);
	
    private final String user;
    private final String host;
    private final Properties props;//Basic configuration for an SMTP transport
    private final SimpleDateFormat dateFormatter;
    private final String    subjectPrefix;
    
    /**
     * Constructor of the notifier. 
     * @param user User that will send the emails.
     * @param host SMTP Server Host.
     * @param subjectPrefix Prefix (typically the name of the instance) that should be added to each subject line.
     */
    public EmailNotifier(String user, String host, String subjectPrefix)
    {
        this.user=user;
        this.host=host;
        this.subjectPrefix = subjectPrefix;
        
        props = new Properties();
        // Day, month and four-digit year with a trailing dot, then 24-hour time with seconds.
        dateFormatter = new SimpleDateFormat("dd.MM.yyyy. HH:mm:ss");
        
        //Prepare the server properties
        props.setProperty("mail.transport.protocol","smtp");
        // The no-argument connect() reads the user and host from these properties.
        props.setProperty("mail.user", user);
        props.setProperty("mail.host", host);
    }

    /**
     * Sends an email to {@link Workflow#getNotificationEmailAddress()} with a report on the given
     * process.
     * 
     * @param process Process to be reported to the user.
     */
    public void sendProcessReportEmail(Workflow process){
    	//Prepare the subject
    	String subject = subjectPrefix + " Process [" + process.getProcessId() + "] in State [" + process.getStatus() + "]";
    	
    	//Prepare the message
    	String NEW_LINE = System.getProperty("line.separator");
    	// Start and finish times are epoch milliseconds turned into Date. The input list is built
    	// with "\n" endings and needs no separator of its own.
    	String message="Dear BeeWM user,"+NEW_LINE+
    			NEW_LINE+
    			"This is an automatic message sent by BeeWM because one of your process has triggered a state: "+process.getStatus()+NEW_LINE+
    			"Process ID: "+process.getProcessId()+NEW_LINE+
    			"Workflow Name: "+process.getName()+NEW_LINE+
    			"Starting time: "+dateFormatter.format(new Date(process.getStartTime()))+NEW_LINE+
    			"Input datasets: "+NEW_LINE+printInputs(process.getInputDatasets())+
    			"Finish time: "+dateFormatter.format(new Date(process.getFinishTime()))+NEW_LINE+
    			NEW_LINE+
    			"History: "+process.getHistory()+NEW_LINE+
    			NEW_LINE+
    			"Best,"+NEW_LINE+
    			"BeeWM Team."+NEW_LINE;
    	
    	// Returns normally even when nothing was sent, since sendMessage only logs its failures.
    	sendMessage(process.getNotificationEmailAddress(), subject, message);
    }
    
	/**
	 * One tab-indented line per dataset. An empty list gives an empty string, and a dataset with
	 * no link property prints "null".
	 */
	private String printInputs(List<Dataset> inputDatasets) {
		StringBuilder ret = new StringBuilder();
		for(Dataset d : inputDatasets)
			ret.append("\t"+d.getName()+" with id: "+d.getId()+ " ("+d.getProperty(DatasetProperty.DATASET_LINK.getKey())+")\n");
		return ret.toString();
	}

	/**
	 * Never throws. Each failure path logs and returns, so callers cannot tell whether mail went
	 * out.
	 */
	private void sendMessage(String emailAddress, String subject, String message) 
	{
		// Checked first so that a missing address never opens a session or transport.
		if(emailAddress==null || emailAddress.isEmpty()){
			operationLogger.error("Problem while creating a new email. No valid assay author email was found."+
					"Check that all your experimenters have a valid email.");
			return;
		}

    	//Get the mail session
		Session mailSession = Session.getDefaultInstance(this.props, null);
		Transport transport = null;
		try
		{
			transport = mailSession.getTransport();
		}
		catch (NoSuchProviderException e1)
		{
			operationLogger.error("Problem while creating a new email."+
					" No email will be sent out to ["+emailAddress+
					"] Check Email Notifier properties in system.config file.", e1);
			return;
		}

		if(transport == null){
			operationLogger.error("Problem while creating a new email."+
					" Transport is null. No email will be sent out to ["+emailAddress+
					"] Check Email Notifier properties in system.config file.");
			return;
		}

		// AddressException is caught before MessagingException because it is a subclass. The
		// reverse order would not compile.
		try{
	    	//Create Message object and set properties
	        MimeMessage mimeMessage = new MimeMessage(mailSession);
	        mimeMessage.setSubject(subject);
	        mimeMessage.setContent(message,"text/plain");
	        // The sender is the configured user, and an unparsable user raises AddressException.
	        mimeMessage.addFrom(new Address[]{new InternetAddress(user)});
	        // The string is parsed as an address list, so comma-separated addresses give several
	        // recipients.
	        mimeMessage.addRecipients(Message.RecipientType.TO, emailAddress);//set the recipient with the address coming from the user

	        // now connect
	        transport.connect();

	        // send the message
	        transport.sendMessage(mimeMessage, mimeMessage.getRecipients(Message.RecipientType.TO));
		}
		catch (AddressException e)
		{
			// the thrown exception provides the specific invalid address
			operationLogger.error("Problem with addresses while creating a new email" +
					" with  User["+user+"]" +
					" Host["+host+"]."+
					" No email will be sent out to ["+emailAddress+
					"] Check Email Notifier properties in system.config file.", e);
		}
		catch (MessagingException e)
		{
			// the thrown exception provides the specific address that failed
			operationLogger.error("Problem with message while creating a new email" +
					" with  User["+user+"]" +
					" Host["+host+"]."+
					" No email will be sent out to ["+emailAddress+
					"] Check Email Notifier properties in system.config file.", e);
		}
		finally
		{
			//Close the transport, also when sending failed
			try
			{
				transport.close();
			}
			catch (MessagingException e)
			{
				operationLogger.error("Problem while closing the connection to Host["+host+"].", e);
			}
		}

	}    
}
