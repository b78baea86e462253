/*
 * Placeholder for a type of the WS-Notification library of ebmwebsourcing, which no registry serves.
 * The Petals CDK catches it, so it must load; newBroker keeps notifications off and never raises it.
 */
package com.ebmwebsourcing.wsstar.notification.definition.utils;

public class WSNotificationException extends Exception {

	private static final long serialVersionUID = 1L;
}
