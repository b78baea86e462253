/*
 * Tracks which service units are started and searches their descriptors for Consumes entries whose
 * service name equals the service of a requested NewBrokerOperation. doStart and doStop keep the
 * started-name list in step with the framework lifecycle, and every lookup skips units missing
 * from that list. getConsumes picks a single Consumes from the unit whose name begins with a
 * platform-specific prefix, while getConsumesList gathers matches from all started units.
 * getExtension then reads one named configuration value for a Consumes that was found.
 */
package org.ow2.petals;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.namespace.QName;

import org.ow2.petals.component.framework.AbstractComponent;
import org.ow2.petals.component.framework.api.configuration.ConfigurationExtensions;
import org.ow2.petals.component.framework.api.exception.PEtALSCDKException;
import org.ow2.petals.component.framework.jbidescriptor.generated.Consumes;
import org.ow2.petals.component.framework.su.AbstractServiceUnitManager;
import org.ow2.petals.component.framework.su.ServiceUnitDataHandler;

public class NewBrokerServiceUnitManager extends AbstractServiceUnitManager
{
	private List<String> startedServiceUnitNameList = null;

	public NewBrokerServiceUnitManager(AbstractComponent component) {
		super(component);
		// A CopyOnWriteArrayList lets lookups iterate and call contains while lifecycle calls add
		// or remove names, without ConcurrentModificationException.
		startedServiceUnitNameList = new CopyOnWriteArrayList<String>();
	}

	@Override
	protected void doStart(String serviceUnitName) throws PEtALSCDKException {
		super.doStart(serviceUnitName);
		// The name is added only after super.doStart returns, so a unit whose start throws is
		// never treated as started.
		startedServiceUnitNameList.add(serviceUnitName);
	}

	@Override
	protected void doStop(String serviceUnitName) throws PEtALSCDKException {
		// The name is removed before super.doStop, so lookups stop selecting the unit even if its
		// stop then fails.
		startedServiceUnitNameList.remove(serviceUnitName);
		super.doStop(serviceUnitName);
	}

	/**
	 * First consumes of the service unit matching one of the operations
	 * 
	 * @param platformName
	 *            the name of the platform, that ends the name of its service unit
	 * @param listOfOperations
	 *            the requested operations
	 * @return the first matching Consumes, or null
	 */
	public Consumes getConsumes(String platformName,
			Collection<NewBrokerOperation> listOfOperations) {
		Consumes targetConsumes = null;
		Iterator<NewBrokerOperation> operationIterator = listOfOperations.iterator();
		// Stops at the first operation that yields a non-null Consumes, so the order of
		// listOfOperations sets priority; an empty collection returns null.
		while (operationIterator.hasNext() && targetConsumes == null) {
			NewBrokerOperation operation = operationIterator.next();
			targetConsumes = getConsumes(platformName, operation);
		}
		return targetConsumes;
	}

	/**
	 * Return the consumes of the requested operation
	 * 
	 * @param platformName
	 *            the name of the platform, that ends the name of its service unit
	 * @param operation
	 *            the requested operation
	 * @return the matching Consumes, or null
	 */

	private Consumes getConsumes(String platformName,
			NewBrokerOperation operation) {
		Consumes consumes = null;

		boolean targetDataHandlerFound = false;
		ServiceUnitDataHandler targetDataHandler = null;
		// Matching is by prefix, so platform "A" also matches a unit named
		// "petals-su-newBroker-consumes-AB"; a null platformName is concatenated as the text
		// "null".
		String prefix = "petals-su-newBroker-consumes-" + platformName;
		Iterator<String> serviceUnitNameIterator = getServiceUnitDataHandlers().keySet()
				.iterator();
		// Only the first started unit with the prefix, in the handler map's iteration order, is
		// used; a later matching unit is not searched even when the first has no matching
		// Consumes.
		while (serviceUnitNameIterator.hasNext() && !targetDataHandlerFound) {
			/*
			 * only started service units are taken into account
			 */
			String serviceUnitName = serviceUnitNameIterator.next();
			if (startedServiceUnitNameList.contains(serviceUnitName)) {
				if (serviceUnitName.startsWith(prefix)) {
					targetDataHandlerFound = true;
					targetDataHandler = getServiceUnitDataHandlers().get(serviceUnitName);
				}
			}
		}

		boolean consumesFound = false;
		if (targetDataHandler != null) {
			Iterator<Consumes> iterator = targetDataHandler.getDescriptor()
					.getServices().getConsumes().iterator();
			while (iterator.hasNext() && !consumesFound) {
				Consumes tmpConsumes = iterator.next();
				// A Consumes without a service name is skipped, since it can never equal the
				// operation's service.
				if (tmpConsumes.getServiceName() != null) {
					QName tmpName = tmpConsumes.getServiceName();
					// Only the service is compared and the operation QName is ignored, so two
					// operations of the same service resolve to the same Consumes.
					if (tmpName.equals(operation.getService())) {
						consumesFound = true;
						consumes = tmpConsumes;
					}
				}

			}
		}

		// null when no started unit has the prefix or its descriptor has no Consumes for that
		// service.
		return consumes;
	}

	/**
	 * Concatenates the per-operation results in operation order and keeps duplicates, so two
	 * operations on one service add the same Consumes twice.
	 */
	public List<Consumes> getConsumesList(
			Collection<NewBrokerOperation> listOfOperations) {
		List<Consumes> consumesList = new ArrayList<Consumes>();
		Iterator<NewBrokerOperation> operationIterator = listOfOperations
				.iterator();
		while (operationIterator.hasNext()) {
			NewBrokerOperation operation = operationIterator.next();
			List<Consumes> foundOperationsList = getConsumesList(operation);
			consumesList.addAll(foundOperationsList);

		}
		return consumesList;
	}

	public List<Consumes> getConsumesList(NewBrokerOperation operation) {
		List<Consumes> consumesList = new ArrayList<Consumes>();

		Iterator<ServiceUnitDataHandler> dataHandlerIterator = getServiceUnitDataHandlers()
				.values().iterator();

		while (dataHandlerIterator.hasNext()) {
			ServiceUnitDataHandler dataHandler = dataHandlerIterator.next();
			// Unlike getConsumes, there is no platform prefix filter: every started unit
			// contributes each of its Consumes whose service equals the operation's.
			if (startedServiceUnitNameList.contains(dataHandler.getName())) {
				Iterator<Consumes> iterator = dataHandler.getDescriptor().getServices()
						.getConsumes().iterator();
				while (iterator.hasNext()) {
					Consumes tmpConsumes = iterator.next();
					if (tmpConsumes.getServiceName() != null) {
						QName tmpQname = tmpConsumes.getServiceName();
						if (tmpQname.equals(operation.getService())) {
							consumesList.add(tmpConsumes);
						}
					}
				}
			}

		}
		return consumesList;
	}

	/**
	 * Return the extension for the selected service
	 * 
	 * @param consumes
	 * @param name
	 * @return the value of the extension
	 */
	public String getExtension(Consumes consumes, String name) {
		String extension = null;
		// The owning unit is found through the framework; a null handler or null extensions both
		// make the result null.
		ServiceUnitDataHandler dataHandler = this.getSUDataHandlerForConsumes(consumes);
		if (dataHandler != null) {
			ConfigurationExtensions configurationExtensions = dataHandler
					.getConfigurationExtensions(consumes);
			if (configurationExtensions != null) {
				extension = configurationExtensions.get(name);
			}
		}

		return extension;
	}
}
