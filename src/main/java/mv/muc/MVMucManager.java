package mv.muc;

import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Stanza;

/**
 * Class which manages multicast chat logic
 */
public class MVMucManager{
    private static final String TAG = "MVMucManager";

    private HashMap<String,MVMucRoom> rooms = new HashMap<>();
    /**
     * Static, so shared by every manager and every MVMucMessage; roster entries equal to it are
     * left out of the addresses element.
     */
    private static String localJid;
    /**
     * Static and read by MVMucMessage.toXML whenever a message carries roster or new contacts, so
     * it has to be set before such a message is sent.
     */
    private static JidFixer jidFixer;

    private XMPPConnection connection;
    private String mucHost;

    /**
     * Set Jid fixer
     * @param fixer fixer
     */
    public static void setJidFixer(JidFixer fixer) {
        jidFixer = fixer;
    }

    /**
     * Set local jid
     * @param jid - local jid
     */
    public static void setLocalJid(String jid) {
        localJid = jid;
    }

    /**
     * Return local jid
     * @return jid
     */
    public static String getLocalJid() {
        return localJid;
    }

    /**
     * Return Jid fixer
     * @return  - jidfixer
     */
    public static JidFixer getJidFixer() {
        return jidFixer;
    }

    /**
     * Init Multicaset chat
     * @param connection xmpp xmlpp connection
     * @param host xmpp server host
     * @param listener incoming chat listener
     */
    public MVMucManager(XMPPConnection connection, String host, PacketListener listener){
        this.connection = connection;
        this.mucHost = host;
        // Only stanzas of the two custom types reach the listener; plain Smack messages and IQs
        // are filtered out; they are handled one at a time, in the order they arrive.
        this.connection.addSyncStanzaListener(listener, new StanzaFilter() {
            @Override
            public boolean accept(Stanza stanza) {
                return stanza instanceof MVMucMessage || stanza instanceof MVMucIQHolder;
            }
        });
    }

    /**
     * send receipt message
     * @param message to ack
     * @return result of operation
     */
    public boolean sendReceiptMessage(MVMucMessage message) {
        Log.d(TAG, "sendReceiptMessage: "+message.getPacketID());
        // The receipt has no group id, so its XML holds only the received element and no x-mcast
        // element.
        MVMucMessage newMsg = new MVMucMessage();
        newMsg.receiptsId = message.getPacketID();
        // Addressed back to the original sender; the from attribute is filled in by sendMessage.
        newMsg.setTo(message.getFrom());
        Log.d(TAG, "sendReceiptMessage: " + newMsg.toXML());
        return sendMessage(newMsg);
    }

    /**
     * Send MVMUC message
     * @param message MVMUC message
     * @return operation result
     */

    public boolean sendMessage(Stanza message) {
        // A missing sender defaults to the connection's current user and a missing recipient to
        // the MUC host, so room messages go to the host unless already addressed.
        if(message.getFrom() == null) {
            message.setFrom(connection.getUser());
        }
        if(message.getTo() == null) {
            message.setTo(mucHost);
        }

        try {
            Log.d(TAG, "send MUC Message: " + message.toXML());
            connection.sendPacket(message);
            return true;
        }catch (Throwable e) {
            Log.e(TAG, "send MUC Message ERROR" ,e);
        }

        return false;
    }

    /**
     * Replaces any room already stored under the same name.
     */
    public void putRoom(String name, String subject, List<String> roster) {
        MVMucRoom room = new MVMucRoom(name, subject, roster);
        rooms.put(name,room);
    }

    /**
     * create new room
     * @param name - optional, set null to generate
     * @return name of room
     */
    public String createRoom(String subject, String name){
        // A random UUID gives a fresh key; a given name overwrites an existing room with that key.
        if(name == null) {
            name = UUID.randomUUID().toString();
        }
        MVMucRoom room = new MVMucRoom(name, subject);
        rooms.put(name,room);

        return name;
    }

    /**
     * Get room by subject
     * @param subject room subject
     * @return room
     */
    public MVMucRoom getMVMucRoomByName(String subject) {
        // Matches on subject, not on key; HashMap order is unspecified, so with duplicate subjects
        // any one of the matching rooms may be returned.
        for(MVMucRoom room : rooms.values()) {
            if(room.subject.equals(subject)) {
                return room;
            }
        }

        return null;
    }

    /**
     * Get room by key
     * @param key room id
     * @return  room
     */
    public MVMucRoom getMVMucRoom(String key){
        return rooms.get(key);
    }

    /**
     * invoite someone to existing room
     * @param groupId room to invite
     * @param contacts who is invited
     * @return success
     */
    public boolean invite(String groupId,List<String> contacts){
        if(rooms.get(groupId) == null){
            return false;
        }

        return sendMessage(rooms.get(groupId).invite(contacts));
    }

    /**
     * Leave from room and clear from manager
     * @param groupId room id
     * @return operation result
     */
    public boolean leaving(String groupId){
        if(rooms.get(groupId) == null){
            return false;
        }

        // The room is dropped only after the leaving message was sent, so a failed leave can be
        // retried.
        boolean success = sendMessage(rooms.get(groupId).leaving());
        if (success){
            rooms.remove(groupId);
        }
        return success;
    }

    /**
     * Send message to room
     * @param groupId room id
     * @param body - text of message
     * @param messageId optional message id, null to keep the generated one
     * @return message id
     */
    public String message(String groupId,String body, String messageId){
        if(rooms.get(groupId) == null){
            // An empty string, not null, signals an unknown room.
            return "";
        }

        MVMucMessage mucMessage = rooms.get(groupId).message(body);
        if(messageId != null) mucMessage.setPacketID(messageId);
        // The id is read before sending and returned even when sendMessage reports false.
        String packetId = mucMessage.getPacketID();
        sendMessage(mucMessage);
        return packetId;
    }

    /**
     * Send out-of-band content to room
     * @param groupId room id
     * @param url passed to message
     * @param desc passed to message
     * @param accessToken passed to message
     * @param contentId passed to message
     * @param messageId optional message id, null to keep the generated one
     * @return message id
     */
    public String oob(String groupId,String url,String desc,String accessToken,String contentId,String messageId){
        if(rooms.get(groupId) == null){
            return "";
        }

        MVMucMessage mucMessage = rooms.get(groupId).oob(url,desc,accessToken,contentId);
        if(messageId != null) mucMessage.setPacketID(messageId);

        String packetId = mucMessage.getPacketID();

        sendMessage(mucMessage);
        return packetId;
    }

    /**
     * Send icon
     * @param groupId room id
     * @param icon icon of room
     * @return operation result
     */
    public boolean icon(String groupId,String icon){
        if(rooms.get(groupId) == null){
            return false;
        }

        return sendMessage(rooms.get(groupId).icon(icon));
    }

    /**
     * Set new subject
     * @param groupId group id
     * @param subject room subject
     * @return operation result
     */
    public boolean subject(String groupId,String subject){
        if(rooms.get(groupId) == null){
            return false;
        }
        MVMucRoom room = rooms.get(groupId);
        boolean success = sendMessage(room.subject(subject));
        // The stored subject changes only once the new subject was sent.
        if (success){
            room.subject = subject;
        }
        return success;
    }

    /**
     * Send query for all rooms
     * @return opearation result
     */
    public boolean roomsQuerying(){
        return sendMessage(new MVRoomsQuerying());
    }

}
