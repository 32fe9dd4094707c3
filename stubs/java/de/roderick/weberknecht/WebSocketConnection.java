/*
 * Stand-in for the weberknecht WebSocket library (de.roderick.weberknecht), which is not served:
 * only the members this app calls. This class hands the work on to org.java-websocket:Java-WebSocket.
 */
package de.roderick.weberknecht;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketConnection implements WebSocket {

	private static final int CONNECT_TIMEOUT_SECONDS = 10;

	private final WebSocketClient client;
	private volatile WebSocketEventHandler eventHandler;
	private volatile boolean opened = false;

	public WebSocketConnection(URI url) throws WebSocketException {
		if (!"ws".equals(url.getScheme()) && !"wss".equals(url.getScheme())) {
			throw new WebSocketException("unsupported protocol: " + url.getScheme());
		}
		client = new WebSocketClient(url) {
			@Override
			public void onOpen(ServerHandshake handshake) {
				opened = true;
				if (eventHandler != null) {
					eventHandler.onOpen();
				}
			}

			@Override
			public void onMessage(String message) {
				if (eventHandler != null) {
					eventHandler.onMessage(new WebSocketMessage(message));
				}
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				// a connection that never opened fails in connect() instead
				if (opened) {
					opened = false;
					if (eventHandler != null) {
						eventHandler.onClose();
					}
				}
			}

			@Override
			public void onError(Exception ex) {
				// shows as a failed connect()/send() or as onClose
			}
		};
	}

	@Override
	public void setEventHandler(WebSocketEventHandler eventHandler) {
		this.eventHandler = eventHandler;
	}

	@Override
	public void connect() throws WebSocketException {
		boolean open;
		try {
			// In Java-WebSocket, connectBlocking returns false when the handshake does not finish
			// within the timeout. A WebSocketClient can be connected only once, so a second
			// connect() on the same object throws IllegalStateException, not WebSocketException.
			open = client.connectBlocking(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			open = false;
		}
		if (!open) {
			client.close();
			throw new WebSocketException("could not connect to " + client.getURI());
		}
	}

	@Override
	public void send(String data) throws WebSocketException {
		try {
			client.send(data);
		} catch (WebsocketNotConnectedException e) {
			throw new WebSocketException("not connected", e);
		}
	}

	@Override
	public void close() {
		client.close();
	}
}
