package moc.choppertaro;

import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.arnx.jsonic.JSON;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.robolectric.RuntimeEnvironment;

/** another seeded user on the chat server, as that user's own device would be */
class ChatPeer extends WebSocketClient {
	private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
	private final String id;
	private final String q;

	private ChatPeer(String id, String q) throws Exception {
		super(new URI(RuntimeEnvironment.getApplication().getString(R.string.websocket_addr)));
		this.id = id;
		this.q = q;
	}

	/** connected and signed in: the server has answered auth with the user's settings (on a new connection if one stays unanswered) */
	static ChatPeer connect(String id, String q) throws Exception {
		for (int tries = 1; ; tries++) {
			ChatPeer peer = new ChatPeer(id, q);
			assertTrue(peer.connectBlocking(10, TimeUnit.SECONDS));
			peer.say("process", "auth");
			try {
				peer.await("\"settings\"");
				return peer;
			} catch (AssertionError e) {
				peer.close();
				System.out.println("ChatPeer: auth of " + id + " unanswered, try " + tries);
				if (tries == 3) {
					throw e;
				}
			}
		}
	}

	void say(Object... keyValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("userId", id);
		m.put("userQ", q);
		for (int i = 0; i < keyValues.length; i += 2) {
			m.put((String) keyValues[i], keyValues[i + 1]);
		}
		send(JSON.encode(m));
	}

	/** sends as the app sends; the server's sendMessageResult */
	String sendMessage(String to, String text, int deviceChatId, int album) throws InterruptedException {
		say("process", "sendMessage", "toId", to, "message", text, "deviceChatID", String.valueOf(deviceChatId),
				"albumID", String.valueOf(album), "mode", 0, "forced", 0);
		return await("sendMessageResult");
	}

	/** the next received message that contains part */
	String await(String part) throws InterruptedException {
		for (String m; (m = received.poll(10, TimeUnit.SECONDS)) != null; ) {
			if (m.contains(part)) {
				return m;
			}
		}
		throw new AssertionError("not received: " + part);
	}

	@Override
	public void onMessage(String message) {
		received.add(message);
	}

	@Override
	public void onOpen(ServerHandshake handshake) {
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
	}

	@Override
	public void onError(Exception ex) {
	}
}
