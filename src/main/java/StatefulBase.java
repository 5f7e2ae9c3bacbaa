/**
 * Base for objects backed by a shared MailStore2 state.
 */
public abstract class StatefulBase {

	public MailStore2 state;

	public StatefulBase(MailStore2 state) {
		// A null state is replaced with a new MailStore2 so state is never null.
		if (state == null) {
			state = new MailStore2();
		}
		this.state = state;
	}

	public final boolean isEnabled() {
		return state.enabled;
	}

	/** Bytes read from and written to the server, for the traffic counters. */
	public final int getBytesIn() {
		return state.bytesRead;
	}

	public final int getBytesOut() {
		return state.bytesWritten;
	}
}
