/*
 * Reboots the terminals listed in an incoming request by sending SNMP-access requests
 * asynchronously to a consumed service, and answers the original exchange once all of them report
 * success. process reads the login and each terminal's ip address and type, builds a first
 * document per terminal and hands it to sendExchange, which copies login, ip and type into
 * properties of the outgoing exchange. processResponse handles each reply while holding a lock on
 * the original exchange. A read reply triggers a second write request carrying the read value plus
 * one, a return code of 1 counts one terminal as done, and any other outcome ends the whole
 * request with a fault. The shared NewBrokerAsyncContext holds the count of outstanding terminals
 * and a terminated flag; once the flag is set, later replies no longer act on the original
 * exchange.
 */
package org.ow2.petals.broker;

import com.ebmwebsourcing.wsstar.addressing.definition.api.WSAddressingException;

import java.util.List;
import java.util.logging.Level;

import javax.jbi.JBIException;
import javax.jbi.messaging.Fault;
import javax.jbi.messaging.MessagingException;
import javax.jbi.messaging.NormalizedMessage;
import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.ow2.petals.Constants;
import org.ow2.petals.NewBrokerOperation;
import org.ow2.petals.NewBrokerServiceUnitManager;
import org.ow2.petals.broker.platform.IPTV;
import org.ow2.petals.component.framework.api.exception.PEtALSCDKException;
import org.ow2.petals.component.framework.api.message.Exchange;
import org.ow2.petals.component.framework.jbidescriptor.generated.Consumes;
import org.ow2.petals.component.framework.listener.AbstractListener;
import org.ow2.petals.component.framework.util.UtilFactory;
import org.ow2.petals.helper.DocumentHelper;
import org.ow2.petals.helper.DocumentHelperException;
import org.ow2.petals.helper.ExceptionHelper;
import org.ow2.petals.helper.FaultHelper;
import org.ow2.petals.helper.FaultHelperException;
import org.ow2.petals.listener.NewBrokerAsyncContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RebootSTB extends AbstractAsyncOperation {

	/**
	 * Property keys under which sendExchange stores the terminal context on each outgoing
	 * exchange, so that processResponse can rebuild the context from a reply without any other
	 * shared state.
	 */
	private static final String STB_TYPE = "STB_TYPE";
	private static final String STB_IP = "STB_IP";
	private static final String LOGIN = "LOGIN";
	
	/**
	 * The listener goes to the superclass; the rest of the class reaches it as abstractListener to
	 * get the component, create consumer exchanges and send them.
	 */
	public RebootSTB(AbstractListener listener) {
		super(listener);
	}

	/**
	 * Body of the successful reply. It holds only a root element, so success carries no
	 * per-terminal detail.
	 */
	private Document createDocumentForResponse() throws MessagingException {
		return DocumentHelper.create("bro:rebootSTBResponse", "http://orange.com/ros/services/newbrokerTSE/v1");
	}

	@Override
	public Document createFault() throws MessagingException {
		// Failure paths that report with this class's own fault build it from this document,
		// either directly or through FaultHelper.
		return DocumentHelper.create("UnableToRebootSTB", "http://exception.services.ros.orange.com");
	}

	/**
	 * Builds the first request for one terminal. For the two types tested here it is a read of one
	 * OID, and its returned value feeds the second overload. For every other type it is a single
	 * write of an empty string to a different OID, and that write is the whole reboot. Both
	 * branches append stbIp, loginAccount and then the parameters element.
	 */
	private Document createRebootDocument(RebootContext rebootContext) {
		Document result = null;
		Element root = null;
		Element login = null;
		Element stbIp = null;
		
		// Thomson terminals first need the current command sequence number, the reboot itself is sent once it is read
		if(rebootContext.getType().equals("THOMSON_IP2031F") || rebootContext.getType().equals("THOMSON_IHD84")) {
			// The operation QName names the root element, and sendExchange reuses that root as the
			// operation when the consumes declares none.
			result = DocumentHelper.create(IPTV.STB_SNMP_ACCESS_READ_OPERATION);
			root = result.getDocumentElement();
			stbIp = result.createElement("stbIp");
			stbIp.setTextContent(rebootContext.getIpAddress());
			root.appendChild(stbIp);
			login = result.createElement("loginAccount");
			login.setTextContent(rebootContext.getLogin());
			root.appendChild(login);
			root.appendChild(createToBeReadParametersElement(result, "1.3.6.1.4.1.8711.101.13.1.3.1.0","command"));
		}
		else {
			result = DocumentHelper.create(IPTV.STB_SNMP_ACCESS_WRITE_OPERATION);
			root = result.getDocumentElement();
			stbIp = result.createElement("stbIp");
			stbIp.setTextContent(rebootContext.getIpAddress());
			root.appendChild(stbIp);
			login = result.createElement("loginAccount");
			login.setTextContent(rebootContext.getLogin());
			root.appendChild(login);
			root.appendChild(createToBeWrittenParametersElement(result, "1.3.6.1.4.1.8711.101.13.1.3.3.0", "command", "s", ""));
		}
		
		return result;
	}
	
	/**
	 * Builds the second request, used only after a read reply. It writes sequenceNumber + 1 as an
	 * integer to the OID that was read, then writes the same empty string the single-request path
	 * uses. For example, a read value of 41 produces the value "42". Any other type throws, and
	 * processResponse turns that into a fault on the original exchange.
	 */
	private Document createRebootDocument(RebootContext rebootContext, int sequenceNumber) throws MessagingException {
		Document result = null;
		Element root = null;
		Element login = null;
		Element stbIp = null;
		
		if(!rebootContext.getType().equals("THOMSON_IP2031F") && !rebootContext.getType().equals("THOMSON_IHD84")) {
			throw new MessagingException("The reboot for a Sagem STB need only one request");
		}
		else {
			result = DocumentHelper.create(IPTV.STB_SNMP_ACCESS_WRITE_OPERATION);
			root = result.getDocumentElement();
			stbIp = result.createElement("stbIp");
			stbIp.setTextContent(rebootContext.getIpAddress());
			root.appendChild(stbIp);
			login = result.createElement("loginAccount");
			login.setTextContent(rebootContext.getLogin());
			root.appendChild(login);
			root.appendChild(createToBeWrittenParametersElement(result, "1.3.6.1.4.1.8711.101.13.1.3.1.0", "command", "i", Integer.toString(sequenceNumber + 1)));
			root.appendChild(createToBeWrittenParametersElement(result, "1.3.6.1.4.1.8711.101.13.1.3.3.0", "command", "s", ""));
		}
		
		return result;
	}

	/**
	 * Creates an unqualified toBeReadParameters element with oid and community children, in that
	 * order, inside the given document. The element is returned unattached; the caller appends it.
	 */
	private Element createToBeReadParametersElement(Document document, String oid, String community) {
		Element result = null;
		Element oidElement = null;
		Element communityElement = null;
		
		result = document.createElement("toBeReadParameters");
		oidElement = document.createElement("oid");
		oidElement.setTextContent(oid);
		result.appendChild(oidElement);
		communityElement = document.createElement("community");
		communityElement.setTextContent(community);
		result.appendChild(communityElement);
		
		return result;
	}

	/**
	 * Same layout as the read element, with type and value children added after community. The
	 * type code and the value are copied as text exactly as the caller passes them, and an empty
	 * value yields an empty value element.
	 */
	private Element createToBeWrittenParametersElement(Document document, String oid, String community, String type, String value) {
		Element result = null;
		Element oidElement = null;
		Element communityElement = null;
		Element typeElement = null;
		Element valueElement = null;
		
		result = document.createElement("toBeWrittenParameters");
		oidElement = document.createElement("oid");
		oidElement.setTextContent(oid);
		result.appendChild(oidElement);
		communityElement = document.createElement("community");
		communityElement.setTextContent(community);
		result.appendChild(communityElement);
		typeElement = document.createElement("type");
		typeElement.setTextContent(type);
		result.appendChild(typeElement);
		valueElement = document.createElement("value");
		valueElement.setTextContent(value);
		result.appendChild(valueElement);
		
		return result;
	}

	/**
	 * Chooses the consumes for a terminal from its type: the read operation for the two listed
	 * types, the write operation otherwise. processResponse also calls this for the second
	 * request, so for those two types it receives the read-operation consumes there as well.
	 */
	private Consumes getConsumes(NewBrokerServiceUnitManager suManager, String type) {
		Consumes result = null;
		NewBrokerOperation newOperation = null;
		List<Consumes> consumes = null;

		if(type.equals("THOMSON_IP2031F") || type.equals("THOMSON_IHD84")) {
			newOperation = new NewBrokerOperation(IPTV.STB_SNMP_ACCESS_SERVICE, IPTV.STB_SNMP_ACCESS_READ_OPERATION);
		}
		else {
			newOperation = new NewBrokerOperation(IPTV.STB_SNMP_ACCESS_SERVICE, IPTV.STB_SNMP_ACCESS_WRITE_OPERATION);
		}
		
		consumes = suManager.getConsumesList(newOperation);
		
		// Only the first configured consumes is used. A null or empty list gives null, and both
		// callers turn null into a fault.
		if(consumes != null && consumes.size() > 0) {
			result = consumes.get(0);
		}
		
		return result;
	}

	/**
	 * Extracts the counter from a read reply. Exactly one "value" element in the bridge namespace
	 * must be present; zero or several throw MessagingException. Text that is not a number makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	private int getSequenceNumber(Document document) throws MessagingException {
		int result = 0;
		NodeList list = null;
		
		list = document.getElementsByTagNameNS("urn:S2F1:STBSNMPAccess:ws:snmpbridge.francetelecom.com", "value");
		if(list != null && list.getLength() == 1) {
			result = Integer.parseInt(list.item(0).getTextContent());
		}
		else {
			throw new MessagingException("Unable to found the unic sequence number into the response of the reboot");
		}
		
		return result;
	}

	/**
	 * Reads the returnCode text of a write reply; processResponse treats 1 as success. A null
	 * document, or a missing or empty code, throws MessagingException, and a
	 * DocumentHelperException is wrapped into one.
	 */
	private int getState(Document document) throws MessagingException {
		int result = 0;
		String state = null;
		
		if(document != null) {
			try {
				state = DocumentHelper.getNodeTextContent(document, "urn:S2F1:STBSNMPAccess:ws:snmpbridge.francetelecom.com", "returnCode");
				
				if(state != null && !state.isEmpty()) {
					result = Integer.parseInt(state);
				}
				else {
					throw new MessagingException("Unable to found a valid return code into the response");
				}
			} catch (DocumentHelperException e) {
				throw new MessagingException(e);
			}
		}
		else {
			throw new MessagingException("Unable to found the document to parse the response");
		}
		
		return result;
	}

	/**
	 * Tells a read reply from a write reply by whether it has at least one readMIBSTBReturn
	 * element in the bridge namespace. In processResponse this decides between sending the second
	 * request and checking the return code.
	 */
	private boolean isReadMIB(Document document) {
		boolean result = false;
		NodeList list = null;
		
		list = document.getElementsByTagNameNS("urn:S2F1:STBSNMPAccess:ws:snmpbridge.francetelecom.com", "readMIBSTBReturn");
		if(list != null && list.getLength() != 0) {
			result = true;
		}
		
		return result;
	}

	/**
	 * Entry point for the original request. It needs a pattern other than InOnly, because the
	 * answer goes into the out message or a fault. The login is read once, and one RebootContext
	 * is reused for every terminal: each iteration overwrites ip and type before sendExchange
	 * copies them into properties. When a terminal fails validation, a fault is set on the
	 * exchange and the loop moves on to the next terminal.
	 */
	@Override
	public void process(Exchange exchange) {
		Element terminal = null;
		Consumes consumes = null;
		Document document = null;
		NewBrokerServiceUnitManager suManager = null;
		RebootContext rebootContext = null;
		NewBrokerAsyncContext asyncContext = null;
		NodeList terminals = null;
		NodeList nodes = null;
		
		try {
			if(exchange.isInOnlyPattern() == false) {
				if(abstractListener.getComponent().getServiceUnitManager() instanceof NewBrokerServiceUnitManager) {
					suManager = (NewBrokerServiceUnitManager) abstractListener.getComponent().getServiceUnitManager();
					document = UtilFactory.getSourceUtil().createDocument(exchange.getInMessage().getContent());
					
					rebootContext = new RebootContext(DocumentHelper.getNodeTextContent(document, "", "login"));
					if(rebootContext.getLogin() != null && !rebootContext.getLogin().isEmpty()) {
						terminals = document.getElementsByTagNameNS("", "terminal");
						
						if(terminals != null && terminals.getLength() != 0) {
							// The context starts with the terminal count as outstanding
							// sub-messages. processResponse decrements it for each successful
							// terminal and sends the response at zero; with three terminals, the
							// response goes out after the third return code of 1.
							asyncContext = new NewBrokerAsyncContext(exchange, terminals.getLength());
							
							for(int i = 0; i < terminals.getLength(); i++) {
								if(terminals.item(i) == null || terminals.item(i) instanceof Element == false) {
									getLogger().info("Unable to read one of the terminals");
									FaultHelper.setFaultIntoTheExchange(exchange, createFault(), getLogger());
								}
								else {
									terminal = (Element) terminals.item(i);
									nodes = terminal.getElementsByTagNameNS("", "ipAddress");
									if(nodes != null && nodes.getLength() == 1 && nodes.item(0) != null) {
										rebootContext.setIpAddress(nodes.item(0).getTextContent());
										if(rebootContext.getIpAddress() != null && !rebootContext.getIpAddress().isEmpty()) {
											nodes = terminal.getElementsByTagNameNS("", "type");
											if(nodes != null && nodes.getLength() == 1 && nodes.item(0) != null) {
												rebootContext.setType(nodes.item(0).getTextContent());
												if(rebootContext.getType() != null && !rebootContext.getType().isEmpty()) {
													// Reassigning document does not affect terminals,
													// which still refers to nodes of the parsed request,
													// so the loop keeps iterating the original list.
													document = createRebootDocument(rebootContext);
													consumes = getConsumes(suManager, rebootContext.getType());
																										
													if(consumes != null) {
														// sendExchange casts this source back to a DOMSource
														// over a Document when it needs the root element, so
														// it must stay a DOM source.
														sendExchange(suManager, consumes, UtilFactory.getSourceUtil().createDOMSource(document), asyncContext, rebootContext);
													}
													else {
														if(getLogger().isLoggable(Level.INFO)) {
															getLogger().info("no consumes found to process the operation " + exchange.getOperationName());
														}
														FaultHelper.setFaultIntoTheExchange(exchange, createFault(), getLogger());
													}
												}
												else {
													getLogger().info("Unable to read the terminal type of one of the terminals");
													FaultHelper.setFaultIntoTheExchange(exchange, createFault(), getLogger());
												}
											}
											else {
												getLogger().info("Unable to found the terminal type of one of the terminals");
												FaultHelper.setFaultIntoTheExchange(exchange, createFault(), getLogger());
											}
										}
										else {
											getLogger().info("Unable to read the ip address of one of the terminals");
											FaultHelper.setFaultIntoTheExchange(exchange, createFault(), getLogger());
										}
									}
									else {
										getLogger().info("Unable to found the ip address of one of the terminals");
										FaultHelper.setFaultIntoTheExchange(exchange, createFault(), getLogger());
									}
								}
							}
						}
						else {
							getLogger().fine("Unable to found a terminal");
							FaultHelper.setFaultIntoTheExchange(exchange, createFault(), getLogger());
						}
					}
					else {
						getLogger().info("Unable to read the login");
						FaultHelper.setFaultIntoTheExchange(exchange, createFault(), getLogger());
					}
					
				}
				else {
					if(getLogger().isLoggable(Level.INFO)) {
						getLogger().info("We're unable to found the New Broker service unit manager");
					}
					FaultHelper.setFaultIntoTheExchange(exchange, createFault(), getLogger());
				}
			}
			else {
				if(getLogger().isLoggable(Level.INFO)) {
					getLogger().info("We're unable to set a response into the exchange because it uses the InOnly MEP");
				}
				FaultHelper.setFaultIntoTheExchange(exchange, createFault(), getLogger());
			}
		} catch (PEtALSCDKException e) {
			try {
				if(getLogger().isLoggable(Level.INFO)) {
					getLogger().info("An exception occurs into the service " + exchange.getEndpoint().toString() + ": " + ExceptionHelper.getMessage(e));
				}
				FaultHelper.setFaultIntoTheExchange(exchange, createFault(), getLogger());
			} catch (MessagingException e1) {
				if(getLogger().isLoggable(Level.INFO)) {
					getLogger().info("Unable to set the fault into the exchange: " + ExceptionHelper.getMessage(e1));
				}
				FaultHelper.setFaultIntoTheExchange(exchange, "RoseUnexpectedError", "http://exception.services.ros.orange.com", getLogger());
			}
		} catch (WSAddressingException e) {
			try {
				if(getLogger().isLoggable(Level.INFO)) {
					getLogger().info("An exception occurs into the service " + exchange.getEndpoint().toString() + ": " + ExceptionHelper.getMessage(e));
				}
				FaultHelper.setFaultIntoTheExchange(exchange, createFault(), getLogger());
			} catch (MessagingException e1) {
				if(getLogger().isLoggable(Level.INFO)) {
					getLogger().info("Unable to set the fault into the exchange: " + ExceptionHelper.getMessage(e1));
				}
				FaultHelper.setFaultIntoTheExchange(exchange, "RoseUnexpectedError", "http://exception.services.ros.orange.com", getLogger());
			}
		} catch (MessagingException e) {
			try {
				if(getLogger().isLoggable(Level.INFO)) {
					getLogger().info("An exception occurs into the service " + exchange.getEndpoint().toString() + ": " + ExceptionHelper.getMessage(e));
				}
				FaultHelper.setFaultIntoTheExchange(exchange, createFault(), getLogger());
			} catch (MessagingException e1) {
				if(getLogger().isLoggable(Level.INFO)) {
					getLogger().info("Unable to set the fault into the exchange: " + ExceptionHelper.getMessage(e1));
				}
				FaultHelper.setFaultIntoTheExchange(exchange, "RoseUnexpectedError", "http://exception.services.ros.orange.com", getLogger());
			}
		} catch (DocumentHelperException e) {
			try {
				if(getLogger().isLoggable(Level.INFO)) {
					getLogger().info("An exception occurs into the service " + exchange.getEndpoint().toString() + ": " + ExceptionHelper.getMessage(e));
				}
				FaultHelper.setFaultIntoTheExchange(exchange, createFault(), getLogger());
			} catch (MessagingException e1) {
				if(getLogger().isLoggable(Level.INFO)) {
					getLogger().info("Unable to set the fault into the exchange: " + ExceptionHelper.getMessage(e1));
				}
				FaultHelper.setFaultIntoTheExchange(exchange, "RoseUnexpectedError", "http://exception.services.ros.orange.com", getLogger());
			}
		}
	}

	/**
	 * Runs once per reply from the consumed service. Locking the original exchange makes replies
	 * for the same request take turns through the counter check, the terminated flag and the send
	 * of the original exchange. After the context is terminated, replies still go through
	 * processReceivedExchange but change nothing else.
	 */
	@Override
	public void processResponse(Exchange exchange, NewBrokerAsyncContext asyncContext, AbstractListener listener) {
		Consumes consumes = null;
		RebootContext rebootContext = null;
		NormalizedMessage inMessage = null;
		Document document = null;
		NewBrokerServiceUnitManager suManager = null;
		
		synchronized(asyncContext.getOriginalExchange()) {
			try {
				inMessage = processReceivedExchange(exchange, listener);
				
				if(asyncContext.isTerminated() == false) {
					if(listener.getComponent().getServiceUnitManager() instanceof NewBrokerServiceUnitManager) {
						suManager = (NewBrokerServiceUnitManager) listener.getComponent().getServiceUnitManager();
						if(inMessage != null) {
							document = UtilFactory.getSourceUtil().createDocument(inMessage.getContent());
							// A fault reply for any terminal ends the whole request with a fault.
							// Replies that arrive later for other terminals find the context
							// terminated.
							if(inMessage instanceof Fault) {
								sendFault(asyncContext);
							}
							else if(isReadMIB(document)) {
								// Second step for the two-step types. The read reply has no
								// terminal context in its body, so login, type and ip are taken
								// back from the properties that sendExchange set on this exchange.
								int sequenceNumber = getSequenceNumber(document);
								
								// Each of the three property checks sets rebootContext to null on
								// failure. That skips the later checks and the send, so only one
								// fault is sent.
								if(exchange.getProperty(LOGIN) != null && exchange.getProperty(LOGIN) instanceof String) {
									rebootContext = new RebootContext((String) exchange.getProperty(LOGIN));
								}
								else {
									if(listener.getLogger().isLoggable(Level.INFO)) {
										listener.getLogger().info("Unable to read the login into the properties of the exchange for the reboot");
									}
									rebootContext = null;
									sendFault(asyncContext);
								}
								
								if(rebootContext != null) {
									if(exchange.getProperty(STB_TYPE) != null && exchange.getProperty(STB_TYPE) instanceof String) {
										rebootContext.setType((String) exchange.getProperty(STB_TYPE));
									}
									else {
										if(listener.getLogger().isLoggable(Level.INFO)) {
											listener.getLogger().info("Unable to read the terminal type into the properties of the exchange for the reboot");
										}
										rebootContext = null;
										sendFault(asyncContext);
									}
								}
								
								if(rebootContext != null) {
									if(exchange.getProperty(STB_IP) != null && exchange.getProperty(STB_IP) instanceof String) {
										rebootContext.setIpAddress((String) exchange.getProperty(STB_IP));
									}
									else {
										if(listener.getLogger().isLoggable(Level.INFO)) {
											listener.getLogger().info("Unable to read the terminal ip address into the properties of the exchange for the reboot");
										}
										rebootContext = null;
										sendFault(asyncContext);
									}
								}
								
								if(rebootContext != null) {
									// The write request goes out as a separate exchange with the
									// same asyncContext. The outstanding count is left alone here,
									// because the terminal only counts as done when the write
									// reply arrives with return code 1.
									document = createRebootDocument(rebootContext, sequenceNumber);
									consumes = getConsumes(suManager, rebootContext.getType());
									
									if(consumes != null) {
										sendExchange(suManager, consumes, UtilFactory.getSourceUtil().createDOMSource(document), asyncContext, rebootContext);
									}
									else {
										if(getLogger().isLoggable(Level.INFO)) {
											getLogger().info("no consumes found to process the operation " + exchange.getOperationName());
										}
										FaultHelper.setFaultIntoTheExchange(exchange, createFault(), getLogger());
									}
								}
							}
							else if(getState(document) == 1) {
								// A return code of 1 means this terminal's write succeeded. With
								// two terminals, the first success leaves the count at 1 and the
								// second brings it to 0, which sends the single response.
								if(asyncContext.decrementAndGetOngoingSubMessages() == 0) {
									sendResponse(asyncContext);
								}
							}
							else {
								sendFault(asyncContext);
							}
						}
						else if(asyncContext.isTerminated() == false) {
							// A reply without message content fails the original exchange
							// directly. The finally block marks the context terminated even if
							// setting the fault or sending it throws.
							try {
								FaultHelper.setFaultIntoTheExchange(asyncContext.getOriginalExchange(), createFault(), getLogger());
								listener.send(asyncContext.getOriginalExchange());
							} catch (MessagingException e) {
								if(listener.getLogger().isLoggable(Level.INFO)) {
									listener.getLogger().info("Unable to set a fault into the response: " + ExceptionHelper.getMessage(e));
								}
								FaultHelper.setFaultIntoTheExchange(asyncContext.getOriginalExchange(), "RoseUnexpectedError", "http://exception.services.ros.orange.com", getLogger());
							}
							finally {
								asyncContext.setTerminated();
							}
						}
					}
					else {
						if(getLogger().isLoggable(Level.INFO)) {
							getLogger().info("We're unable to found the New Broker service unit manager");
						}
						FaultHelper.setFaultIntoTheExchange(exchange, createFault(), getLogger());
					}
				}
			} catch (JBIException e) {
				// MessagingException is a JBIException, so failures from getState,
				// getSequenceNumber, createRebootDocument and sendExchange land here. Like the
				// handlers below, it fails and sends the original exchange only if no earlier
				// reply terminated it, and it always marks the context terminated.
				if(asyncContext.isTerminated() == false) {
					try {
						if(getLogger().isLoggable(Level.INFO)) {
							getLogger().info("An exception occurs into the service " + asyncContext.getOriginalExchange().getEndpoint().toString() + ": " + ExceptionHelper.getMessage(e));
						}
						FaultHelper.setFaultIntoTheExchange(asyncContext.getOriginalExchange(), createFault(), getLogger());
						listener.send(asyncContext.getOriginalExchange());
					} catch (MessagingException e1) {
						if(listener.getLogger().isLoggable(Level.INFO)) {
							listener.getLogger().info("Unable to set a fault into the response: " + ExceptionHelper.getMessage(e1));
						}
						FaultHelper.setFaultIntoTheExchange(asyncContext.getOriginalExchange(), "RoseUnexpectedError", "http://exception.services.ros.orange.com", getLogger());
					}
					finally {
						asyncContext.setTerminated();
					}
				}
			} catch (FaultHelperException e) {
				if(asyncContext.isTerminated() == false) {
					try {
						if(getLogger().isLoggable(Level.INFO)) {
							getLogger().info("An exception occurs into the service " + asyncContext.getOriginalExchange().getEndpoint().toString() + ": " + ExceptionHelper.getMessage(e));
						}
						FaultHelper.setFaultIntoTheExchange(asyncContext.getOriginalExchange(), createFault(), getLogger());
						listener.send(asyncContext.getOriginalExchange());
					} catch (MessagingException e1) {
						if(listener.getLogger().isLoggable(Level.INFO)) {
							listener.getLogger().info("Unable to set a fault into the response: " + ExceptionHelper.getMessage(e1));
						}
						FaultHelper.setFaultIntoTheExchange(asyncContext.getOriginalExchange(), "RoseUnexpectedError", "http://exception.services.ros.orange.com", getLogger());
					}
					finally {
						asyncContext.setTerminated();
					}
				}
			} catch (WSAddressingException e) {
				if(asyncContext.isTerminated() == false) {
					try {
						if(getLogger().isLoggable(Level.INFO)) {
							getLogger().info("An exception occurs into the service " + asyncContext.getOriginalExchange().getEndpoint().toString() + ": " + ExceptionHelper.getMessage(e));
						}
						FaultHelper.setFaultIntoTheExchange(asyncContext.getOriginalExchange(), createFault(), getLogger());
						listener.send(asyncContext.getOriginalExchange());
					} catch (MessagingException e1) {
						if(listener.getLogger().isLoggable(Level.INFO)) {
							listener.getLogger().info("Unable to set a fault into the response: " + ExceptionHelper.getMessage(e1));
						}
						FaultHelper.setFaultIntoTheExchange(asyncContext.getOriginalExchange(), "RoseUnexpectedError", "http://exception.services.ros.orange.com", getLogger());
					}
					finally {
						asyncContext.setTerminated();
					}
				}
			}
		}
	}

	/**
	 * Creates a consumer exchange from the consumes. When the consumes names no operation, the
	 * operation is taken from the root element of the DOM document in source. Login, ip and type
	 * go into properties for processResponse. A missing or empty address extension sets a fault on
	 * the original exchange without sending it, and the new exchange is not sent.
	 */
	private void sendExchange(NewBrokerServiceUnitManager suManager,
			Consumes consumes, Source source, NewBrokerAsyncContext asyncContext, RebootContext rebootContext) throws MessagingException,
			PEtALSCDKException, WSAddressingException {
		Exchange nextExchange = null;
		String address = null;
		
		nextExchange = abstractListener.createConsumeExchange(consumes);
		if(consumes.getOperation() == null) {
			Element root = ((Document) ((DOMSource) source).getNode()).getDocumentElement();
			nextExchange.setOperation(new QName(root.getNamespaceURI(), root.getLocalName()));
		}
		nextExchange.getInMessage().setContent(source);
		nextExchange.setProperty(LOGIN, rebootContext.getLogin());
		nextExchange.setProperty(STB_IP, rebootContext.getIpAddress());
		nextExchange.setProperty(STB_TYPE, rebootContext.getType());
		address = suManager.getExtension(consumes, Constants.ADDRESS_EXTENSION);
		if(address == null || address.isEmpty()){
			if(getLogger().isLoggable(Level.INFO)) {
				getLogger().info("unable to found a valid address for " + consumes.getServiceName().toString() + " into the consumes");
			}
			FaultHelper.setFaultIntoTheExchange(asyncContext.getOriginalExchange(), createFault(), getLogger());
		}
		else {
			addAddress(nextExchange, address);
			// The address is attached before sending, and asyncContext goes along with the
			// exchange so that its reply can be matched to the original request.
			abstractListener.sendAsync(nextExchange, asyncContext);
		}
	}

	/**
	 * Sets a fault only when the original exchange has neither a fault nor an error, so an earlier
	 * fault or error is kept. It then always sends the original exchange and marks the context
	 * terminated.
	 */
	private void sendFault(NewBrokerAsyncContext asyncContext) throws MessagingException, FaultHelperException {
		Fault fault = null;
		Document faultDocument = null;
		if(asyncContext.getOriginalExchange().getFault() == null && asyncContext.getOriginalExchange().getError() == null) {
			faultDocument = createFault();
			faultDocument.normalizeDocument();
			fault = FaultHelper.createFault(asyncContext.getOriginalExchange(), faultDocument);
			asyncContext.getOriginalExchange().setFault(fault);
		}
		
		abstractListener.send(asyncContext.getOriginalExchange());
		asyncContext.setTerminated();
	}

	/**
	 * Called when the last outstanding terminal succeeds. The empty response document goes into
	 * the out message as a StreamSource. If no source can be created, a generic named fault is set
	 * instead; either way the exchange is sent and the context terminated.
	 */
	private void sendResponse(NewBrokerAsyncContext asyncContext) throws MessagingException, PEtALSCDKException {
		Document responseDocument = null;
		StreamSource streamSource = null;
		
		responseDocument = createDocumentForResponse();
		responseDocument.normalizeDocument();
		streamSource = UtilFactory.getSourceUtil().createStreamSource(responseDocument);
		if(streamSource != null) {
			asyncContext.getOriginalExchange().getOutMessage().setContent(streamSource);
		}
		else {
			if(abstractListener.getLogger().isLoggable(Level.INFO)) {
				abstractListener.getLogger().info("Unable to create the source for the response");
			}
			FaultHelper.setFaultIntoTheExchange(asyncContext.getOriginalExchange(), "RoseUnexpectedError", "http://exception.services.ros.orange.com", getLogger());
		}
		
		abstractListener.send(asyncContext.getOriginalExchange());
		asyncContext.setTerminated();
	}

}
