package net.jalrevan.security.framework.adp;

import java.io.Serializable;
import java.util.Map;

/**
 * What is posted to an ADP servlet: the request data, the service to call, its arguments and
 * meta data.
 */
public class ADPDataObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private Object requestData;
	private String serviceName;
	private Map serviceArguments;
	private Map metaData;

	public Object getRequestData() {
		return requestData;
	}

	public void setRequestData(Object requestData) {
		this.requestData = requestData;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public Map getServiceArguments() {
		return serviceArguments;
	}

	public void setServiceArguments(Map serviceArguments) {
		this.serviceArguments = serviceArguments;
	}

	public Map getMetaData() {
		return metaData;
	}

	public void setMetaData(Map metaData) {
		this.metaData = metaData;
	}
}
