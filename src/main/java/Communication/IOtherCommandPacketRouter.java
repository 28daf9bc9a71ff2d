package Communication;

/**
 * Routes the commands that the unit's own router does not take.
 */
public interface IOtherCommandPacketRouter {
    /**
     * @return the reply, or null when the command is not taken here either
     */
    CommandPacket Route(CommandPacket packet);
}
