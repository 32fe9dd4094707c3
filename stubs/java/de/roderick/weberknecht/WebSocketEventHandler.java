/*
 * Stand-in for the weberknecht WebSocket library (de.roderick.weberknecht), which is not served:
 * only the members this app calls. WebSocketConnection hands the work on to org.java-websocket:Java-WebSocket.
 */
package de.roderick.weberknecht;

public interface WebSocketEventHandler {

	void onOpen();

	void onMessage(WebSocketMessage message);

	/** an open connection was closed */
	void onClose();
}
