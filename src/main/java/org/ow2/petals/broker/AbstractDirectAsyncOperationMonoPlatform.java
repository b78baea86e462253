package org.ow2.petals.broker;

import javax.xml.namespace.QName;

import org.ow2.petals.NewBrokerServiceUnitManager;
import org.ow2.petals.component.framework.jbidescriptor.generated.Consumes;
import org.ow2.petals.component.framework.listener.AbstractListener;

/**
 * An operation which just change the content of a request to contact a platform and transform the result to a response.
 * There is only a single operation on a single platform.
 * The operation is identified by an object with the same constraint.
 * 
 *
 */
public abstract class AbstractDirectAsyncOperationMonoPlatform extends AbstractDirectAsyncOperation {
	
	/** The platform type to handle */
	private String platform = null;
	
	/**
	 * Constructor
	 * @param abstractListener the listener
	 */
	public AbstractDirectAsyncOperationMonoPlatform(AbstractListener abstractListener) {
		super(abstractListener);
	}

	/**
	 * Constructor
	 * @param abstractListener the listener
	 * @param platformType the platform type which handles the operation
	 * @param serviceName the service name
	 * @param operationName the operation name with no namespace, prefix or ":"
	 */
	public AbstractDirectAsyncOperationMonoPlatform(AbstractListener abstractListener, String platformType, QName serviceName, QName operationName){
		super(abstractListener, platformType, serviceName, operationName);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Consumes getConsumes(NewBrokerServiceUnitManager serviceUnitManager) {
		// Reads the platform last stored by setPlatform, which is null until a subclass sets it.
		// The subclasses set it in getPlatformType, which process calls before this.
		return serviceUnitManager.getConsumes(platform, getNewBrokerOperationCollection());
	}
	
	/**
	 * set the platform to handle
	 * @param platform the platform type
	 */
	public final void setPlatform(String platform){
		this.platform = platform;
	}
}
