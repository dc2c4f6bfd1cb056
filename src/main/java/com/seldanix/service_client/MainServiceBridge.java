/*
 * Holds the ICastLinkerServiceProxy passed to its constructor in a private field.
 */
package com.seldanix.service_client;

public class MainServiceBridge {
	public static String tag = "MainServiceBridge";

	private ICastLinkerServiceProxy service = null;

	public MainServiceBridge(ICastLinkerServiceProxy realService) {
		service = realService;
	}
}
