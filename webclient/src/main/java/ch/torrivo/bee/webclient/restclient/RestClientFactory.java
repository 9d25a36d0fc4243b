/*
 * Application-scoped JSF bean that builds one ProcessInterfaceClient from the configured daemon
 * base URL. Every caller in the application shares that same client.
 */
package ch.torrivo.bee.webclient.restclient;

import ch.torrivo.bee.webclient.configuration.WebClientConfiguration;

import java.io.Serializable;

import javax.annotation.PostConstruct;
import javax.faces.bean.ApplicationScoped;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ManagedProperty;

@ManagedBean
@ApplicationScoped
public class RestClientFactory implements Serializable {
	private static final long serialVersionUID = 1L;

	@ManagedProperty( "#{webClientConfiguration}" )
	private transient WebClientConfiguration webClientConfiguration;
	
	private ProcessInterfaceClient processInterfaceClient;
	
    /**
     * Runs after JSF has injected webClientConfiguration through the setter, so the configuration
     * is available here.
     */
    @PostConstruct
    public void init() { 
    	processInterfaceClient = new ProcessInterfaceClient(webClientConfiguration.getDaemonBaseUrl());
    }
    
    public void setWebClientConfiguration(WebClientConfiguration webClientConfiguration) {
		this.webClientConfiguration = webClientConfiguration;
	}
   
	public ProcessInterfaceClient getProcessInterfaceClient() {
		return processInterfaceClient;
	}
}
