package unnamed;

/**
 * Strings that the code keeps hidden. They stay hidden here: nothing decodes them, and the clients
 * whose addresses they hold are pointed at this machine by their settings instead.
 */
public final class StringCodec {

    private StringCodec() {
    }

    public static String decode(String encoded) {
        return encoded;
    }
}
