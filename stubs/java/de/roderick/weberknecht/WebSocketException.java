/*
 * Stand-in for the weberknecht WebSocket library (de.roderick.weberknecht), which is not served:
 * only the members this app calls. WebSocketConnection hands the work on to org.java-websocket:Java-WebSocket.
 */
package de.roderick.weberknecht;

public class WebSocketException extends Exception {

	public WebSocketException(String message) {
		super(message);
	}

	public WebSocketException(String message, Throwable cause) {
		super(message, cause);
	}
}
