package org.ow2.petals.broker;

import javax.jbi.JBIException;
import javax.jbi.messaging.Fault;
import javax.jbi.messaging.MessagingException;
import javax.jbi.messaging.NormalizedMessage;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.ow2.petals.component.framework.api.exception.PEtALSCDKException;
import org.ow2.petals.component.framework.process.async.AsyncContext;
import org.ow2.petals.component.framework.util.UtilFactory;
import org.ow2.petals.helper.FaultHelper;
import org.ow2.petals.helper.FaultHelperException;
import org.ow2.petals.listener.NewBrokerAsyncContext;
import org.w3c.dom.Document;

/**
 * An Aggregator that merge all the responses received from one JBI call into
 * the PEtALS Component.
 * 
 * @see Aggregator
 * 
 */
public abstract class AbstractAggregator implements Aggregator {
	/**
	 * Merges one provider response into the out message of the original exchange. Returns whether
	 * the original exchange must be sent now: the incoming flag, or true once a fault has been set
	 * from this response.
	 */
	@Override
	public boolean aggregate(final NewBrokerAsyncContext context, final NormalizedMessage lastResponse,
			boolean lastProvider) throws JBIException, FaultHelperException {
		Document doc = null;
		Source bodySource = null;
		if (lastResponse instanceof Fault) {
			// Only the first fault counts. Once the original exchange carries a fault or an error,
			// later faults leave it unchanged.
			if (((context.getOriginalExchange().getFault() == null)) && ((context.getOriginalExchange().getError() == null))) {
				doc = this.createFault(
						UtilFactory.getSourceUtil().createDocument(lastResponse.getContent()),
						context.getPlatformType());
				if (doc != null) {
					final Fault f = FaultHelper.createFault(context.getOriginalExchange(), doc);
					context.getOriginalExchange().setFault(f);
					// Forcing true makes the caller send the fault at once, without waiting for
					// the remaining providers.
					lastProvider = true;
				} else if (lastProvider) {
					final Source agregateDocument = this.createSourceResult(this.getAggregatedDocument(context));
					context.getOriginalExchange().getOutMessage().setContent(agregateDocument);
				}
			}
		} else {
			// The running aggregate is the current out content parsed again, or null before any
			// content was set.
			final Document aggregatedRes = this.getAggregatedDocument(context);
			bodySource = this.createSourceResult(lastResponse, aggregatedRes, context.getPlatformType());
			if (bodySource != null) {
				context.getOriginalExchange().getOutMessage().setContent(bodySource);
			} else {
				final Source agregateDocument = this.createSourceResult(aggregatedRes);
				context.getOriginalExchange().getOutMessage().setContent(agregateDocument);
			}
		}
		return lastProvider;
	}

	/**
	 * Creates the fault document from the content of a received fault.
	 * @param outMessage the received fault content
	 * @param platformType the platform type of the call
	 * @return the fault document, or null when no fault must be set
	 * @throws FaultHelperException
	 */
	public abstract Document createFault(final Document outMessage, final String platformType) throws FaultHelperException;

	/**
	 * Creates the result document from the aggregated document.
	 */
	public abstract Document createResult(final Document res) throws MessagingException;

	/**
	 * Creates the result document from the last response and the aggregated
	 * document.
	 * @param res the last response content
	 * @param aggregatedDocument the current aggregated document
	 * @param platformType the platform type of the call
	 */
	public abstract Document createResult(final Document res, Document aggregatedDocument, String platformType)
			throws MessagingException;

	private Source createSourceResult(final Document res) throws JBIException {
		StreamSource bodySource = null;
		final Document document = this.createResult(res);
		if (document != null) {
			bodySource = UtilFactory.getSourceUtil().createStreamSource(document);
		}
		return bodySource;
	}

	private Source createSourceResult(final NormalizedMessage res, final Document aggregatedRes, final String platformType)
			throws JBIException {
		StreamSource bodySource = null;
		Document inputDoc = null;
		final Source bodyS = res.getContent();
		if (bodyS != null) {
			inputDoc = UtilFactory.getSourceUtil().createDocument(bodyS);
		}
		final Document document = this.createResult(inputDoc, aggregatedRes, platformType);
		if (document != null) {
			bodySource = UtilFactory.getSourceUtil().createStreamSource(document);
		}
		return bodySource;
	}

	/**
	 * Reads the out message of the original exchange as the running aggregate. Returns null when
	 * there is no out message or it has no content.
	 */
	private Document getAggregatedDocument(final AsyncContext asyncContext) throws PEtALSCDKException {
		Document agregatedDocument = null;
		final NormalizedMessage nm = asyncContext.getOriginalExchange().getOutMessage();
		if (nm != null) {
			final Source s = nm.getContent();
			if (s != null) {
				agregatedDocument = UtilFactory.getSourceUtil().createDocument(s);
			}
		}
		return agregatedDocument;
	}

}
