package Communication;

/**
 * A command or reply: its name and its parameters.
 */
public class CommandPacket {
    private final String __Command;
    private final Object[] __Parameters;

    public CommandPacket(String command, Object[] parameters) {
        this.__Command = command;
        this.__Parameters = parameters;
    }

    public String Command() {
        return this.__Command;
    }

    public Object[] Parameters() {
        return this.__Parameters;
    }
}
