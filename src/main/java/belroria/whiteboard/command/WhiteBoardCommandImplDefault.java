package belroria.whiteboard.command;

/**
 * A whiteboard command of a type with its data. It is serialized as "type:data".
 */
public class WhiteBoardCommandImplDefault implements WhiteBoardCommand {
	String type;
	String data;

	public WhiteBoardCommandImplDefault(String type, String data) {
		this.type = type;
		this.data = data;
	}

	public String getType() {
		return type;
	}

	public String getData() {
		return data;
	}

	public String getSerializedString() {
		return toString();
	}

	@Override
	public String toString() {
		return type + ":" + data;
	}
}
