/*
 * Stand-in for Petals ESB (the JBI container), which no registry serves: a normalized message,
 * used for the in and out messages of the exchanges the host carries; its Fault subclass for faults.
 */
package org.ow2.petals.host;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.activation.DataHandler;
import javax.jbi.messaging.Fault;
import javax.jbi.messaging.NormalizedMessage;
import javax.security.auth.Subject;
import javax.xml.transform.Source;

public class HostMessage implements NormalizedMessage {

	public static class HostFault extends HostMessage implements Fault {
	}

	private final Map<String, Object> properties = new HashMap<String, Object>();

	private final Map<String, DataHandler> attachments = new HashMap<String, DataHandler>();

	private Source content;

	private Subject subject;

	public synchronized void addAttachment(final String id, final DataHandler content) {
		attachments.put(id, content);
	}

	public synchronized DataHandler getAttachment(final String id) {
		return attachments.get(id);
	}

	public synchronized Set<String> getAttachmentNames() {
		return attachments.keySet();
	}

	public synchronized void removeAttachment(final String id) {
		attachments.remove(id);
	}

	public synchronized Source getContent() {
		return content;
	}

	public synchronized void setContent(final Source content) {
		this.content = content;
	}

	public synchronized Object getProperty(final String name) {
		return properties.get(name);
	}

	public synchronized Set<String> getPropertyNames() {
		return properties.keySet();
	}

	public synchronized void setProperty(final String name, final Object value) {
		properties.put(name, value);
	}

	public synchronized Subject getSecuritySubject() {
		return subject;
	}

	public synchronized void setSecuritySubject(final Subject subject) {
		this.subject = subject;
	}
}
