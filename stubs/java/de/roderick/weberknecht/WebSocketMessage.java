/*
 * Stand-in for the weberknecht WebSocket library (de.roderick.weberknecht), which is not served:
 * only the members this app calls. WebSocketConnection hands the work on to org.java-websocket:Java-WebSocket.
 */
package de.roderick.weberknecht;

/** a text message received */
public class WebSocketMessage {

	private final String text;

	public WebSocketMessage(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
