/*
 * Base for request beans; version is fixed at 2 and has only a getter, so every subclass reports
 * 2.
 */
package receiver.Bean;

public class Bean {

	private int	version		= 2;

	public int getVersion() {
		return version;
	}
}
