/*
 * Heartbeat payload whose single field holds "rec" until a setter changes it.
 */
package receiver.Bean;

public class HeartbeatBean {

	private String heartbeat	= "rec";

	public String getHeartbeat() {
		return heartbeat;
	}

	public void setHeartbeat(String heartbeat) {
		this.heartbeat = heartbeat;
	}

}
