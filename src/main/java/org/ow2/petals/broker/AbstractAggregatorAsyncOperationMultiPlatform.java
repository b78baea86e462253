/*
 * Supplies the consumes lookup for AbstractAggregatorAsyncOperation by asking the service unit
 * manager for the consumes bound to the NewBrokerOperation registered under each platform type;
 * aggregation, request and fault documents remain for subclasses.
 */
package org.ow2.petals.broker;

import java.util.List;

import javax.xml.namespace.QName;

import org.ow2.petals.NewBrokerServiceUnitManager;
import org.ow2.petals.component.framework.jbidescriptor.generated.Consumes;
import org.ow2.petals.component.framework.listener.AbstractListener;

/**
 * @see AbstractAggregatorAsyncOperation
 * 
 */
public abstract class AbstractAggregatorAsyncOperationMultiPlatform extends AbstractAggregatorAsyncOperation {
	public AbstractAggregatorAsyncOperationMultiPlatform(final AbstractListener abstractListener) {
		super(abstractListener);
	}

	public AbstractAggregatorAsyncOperationMultiPlatform(final AbstractListener abstractListener,
			final String platformType, final QName serviceName, final QName operationName) {
		super(abstractListener, platformType, serviceName, operationName);
	}

	/**
	 * A null or empty list returned here makes process skip that platform type.
	 */
	@Override
	public List<Consumes> getConsumesList(final NewBrokerServiceUnitManager serviceUnitManager, final String platformType) {
		return serviceUnitManager.getConsumesList(this.get(platformType));
	}
}
