package mv.muc;

/**
 * Turns a participant as the app stores it (a JID, or a number) into the JID the group messages name.
 */
public interface JidFixer {
    String fixJid(String jid);
}
