package belroria.collab;

/**
 * Position of the pointer a message was sent from, read from the JSON stored in pointer_xy, for
 * example {"x":10,"y":20}.
 */
public class CollabPointer {
	int x;
	int y;

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CollabPointer))
			return false;
		CollabPointer other = (CollabPointer) obj;
		return x == other.x && y == other.y;
	}

	@Override
	public int hashCode() {
		return 31 * x + y;
	}
}
