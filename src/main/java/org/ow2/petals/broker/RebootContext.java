package org.ow2.petals.broker;

/**
 * Context of a reboot request: the login, the IP address and the type.
 */
public class RebootContext {

	private String login = null;

	private String ipAddress = null;

	private String type = null;

	/**
	 * Only the login is set here; ipAddress and type stay null until their setters are called.
	 */
	public RebootContext(final String login) {
		this.login = login;
	}

	public final String getIpAddress() {
		return ipAddress;
	}

	public final String getLogin() {
		return login;
	}

	public final String getType() {
		return type;
	}

	public final void setIpAddress(final String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public final void setLogin(final String login) {
		this.login = login;
	}

	public final void setType(final String type) {
		this.type = type;
	}

}
