/*
 * Stand-in for the weberknecht WebSocket library (de.roderick.weberknecht), which is not served:
 * only the members this app calls. WebSocketConnection hands the work on to org.java-websocket:Java-WebSocket.
 */
package de.roderick.weberknecht;

public interface WebSocket {

	void setEventHandler(WebSocketEventHandler eventHandler);

	/** returns once the socket is open */
	void connect() throws WebSocketException;

	void send(String data) throws WebSocketException;

	void close() throws WebSocketException;
}
