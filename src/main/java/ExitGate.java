// The gate of the area's exits; the area file says whether it is open.
public final class ExitGate {
	boolean open;

	final boolean isOpen() {
		return open;
	}
}
