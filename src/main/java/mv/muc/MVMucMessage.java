/*
 * Builds by hand the XML of a custom group-chat message stanza whose content lives in public
 * fields that callers fill before sending. toXML writes the message start tag, then appends
 * fragments from private helpers in a fixed order; each helper returns an empty string when its
 * field is null or its lists are empty, so unset parts simply vanish from the output. Address
 * entries depend on static state held in MVMucManager, the local jid and the jid fixer, which must
 * be set before any non-local contact is serialized.
 */
package mv.muc;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Multicast xmpp message
 */
public class MVMucMessage extends Stanza {

    /**
     * Namespace values; one is placed in xmlns and written on the x-mcast element to mark the kind
     * of group message, while RECEIPTS is used only for the received element.
     */
    public static final String MESSAGE = "urn:ixlator:xmpp:mcast:message";
    public static final String SUBJECT = "urn:ixlator:xmpp:mcast:subject";
    public static final String INVITE = "urn:ixlator:xmpp:mcast:invite";
    public static final String LEAVING = "urn:ixlator:xmpp:mcast:leaving";
    public static final String ICON = "urn:ixlator:xmpp:mcast:icon";
    public static final String OOB = "urn:ixlator:xmpp:mcast:oob";
    public static final String RECEIPTS = "urn:xmpp:receipts";

    public String xmlns;
    public String groupId;
    public String subject;
    public String body;
    public String timeStamp;

    public String url;
    public  String desc;
    public  String latitude;
    public  String longitude;
    public  String name;
    public  String accessToken;
    public  String contentId;

    public boolean receipts;
    public String receiptsId;

    /**
     * Both lists start empty rather than null, so getAddresses can test them without null checks.
     */
    public List<String> roster = new ArrayList<String>();
    public List<String> newContacts = new ArrayList<String>();

    public MVMucMessage() {
    }

    /**
     * xmlns set here only reaches the XML when groupId is non-null, because getXmcast skips the
     * whole element otherwise.
     */
    public MVMucMessage(String groupId, String ns){
        xmlns=ns;
        this.groupId=groupId;
    }

    private String getXmcast(){
        StringBuilder xmcast=new StringBuilder();
        if(groupId!=null){
            xmcast.append(
                    "<x-mcast groupId=\""+StringUtils.escapeForXML(groupId)+"\" xmlns=\""+StringUtils.escapeForXML(xmlns)+"\"/>");
        }
        return xmcast.toString();
    }

    private String getSubject(){
        StringBuilder subjectB=new StringBuilder();
        if(subject!=null){
            subjectB.append(
                     "<subject>"+StringUtils.escapeForXML(subject)+"</subject>");
        }
        return subjectB.toString();
    }

    private String getAddresses(){
        StringBuilder addressesB=new StringBuilder();
        // The addresses element is written if either list has entries, even if every entry later
        // turns out to be the local jid and no address child is produced.
        if (!newContacts.isEmpty() || !roster.isEmpty()){
            addressesB.append("<addresses");
            addressesB.append(" xmlns=\"");
            addressesB.append(StringUtils.escapeForXML("http://jabber.org/protocol/address"));
            addressesB.append("\"");
            addressesB.append(">");
            for(String addressItem:roster){
                // The local user is left out so the sender never addresses itself; the comparison
                // is on the raw entry, before the fixer runs.
                if (!addressItem.equals(MVMucManager.getLocalJid())){
                    addressesB.append("<address");
                    addressesB.append(" type=\"");
                    addressesB.append(StringUtils.escapeForXML("addressee"));
                    addressesB.append("\"");
                    addressesB.append(" jid=\"");
                    // Each jid is first passed through the fixer, then stripped of its resource by
                    // getJidFromResource; roster members get type addressee, while newContacts
                    // entries below get type new.
                    addressesB.append(StringUtils.escapeForXML(getJidFromResource(MVMucManager.getJidFixer().fixJid(addressItem))));
                    addressesB.append("\"");
                    addressesB.append("/>");
                } else
                    Log.d("MVMucMessage", "add to roster not needed:same as local");
            }
            for(String addressItem:newContacts){
                if (!addressItem.equals(MVMucManager.getLocalJid())){
                    addressesB.append("<address");
                    addressesB.append(" type=\"");
                    addressesB.append(StringUtils.escapeForXML("new"));
                    addressesB.append("\"");
                    addressesB.append(" jid=\"");
                    addressesB.append(StringUtils.escapeForXML(getJidFromResource(MVMucManager.getJidFixer().fixJid(addressItem))));
                    addressesB.append("\"");
                    addressesB.append("/>");
                } else
                    Log.d("MVMucMessage", "add to newContacts not needed:same as local");
            }
            addressesB.append("</addresses>");
        }
        return addressesB.toString();
    }

    private String getBody(){
        StringBuilder bodyB=new StringBuilder();
        if(body!=null){
            bodyB.append("<body>"+StringUtils.escapeForXML(body)+"</body>");
        }
        return bodyB.toString();
    }

    /**
     * Despite the field names, nothing in this class sets name, latitude or longitude; each tag
     * appears only when its value is non-null.
     */
    private String getLocation(){
        StringBuilder locationB=new StringBuilder();
        if(name!=null) locationB.append("<name>"+StringUtils.escapeForXML(name)+"</name>");
        if(latitude!=null) locationB.append("<latitude>"+StringUtils.escapeForXML(latitude)+"</latitude>");
        if(longitude!=null) locationB.append("<longitude>"+StringUtils.escapeForXML(longitude)+"</longitude>");
        return locationB.toString();
    }

    private String getUrl(){
        StringBuilder locationB=new StringBuilder();

        if(url!=null) locationB.append("<url>"+StringUtils.escapeForXML(url)+"</url>");
        if(desc!=null) locationB.append("<desc>"+StringUtils.escapeForXML(desc)+"</desc>");
        if(accessToken!=null) locationB.append("<accessToken>"+StringUtils.escapeForXML(accessToken)+"</accessToken>");
        if(contentId!=null) locationB.append("<contentId>"+StringUtils.escapeForXML(contentId)+"</contentId>");
        return locationB.toString();
    }

    /**
     * The receipt element is emitted only when receiptsId is set; MVMucManager.sendReceiptMessage
     * sets it to the id of the acknowledged message and leaves groupId null, so that reply has no
     * x-mcast element.
     */
    private String getRequestReceipts(){
        StringBuilder locationB=new StringBuilder();

        if(receiptsId!=null){
            locationB.append("<received");
            locationB.append(" xmlns=\"");
            locationB.append(StringUtils.escapeForXML(RECEIPTS));
            locationB.append("\"");
            locationB.append(" id=\"");
            locationB.append(StringUtils.escapeForXML(receiptsId));
            locationB.append("\"");
            locationB.append("/>");
        }
        return locationB.toString();
    }

    /**
     * Cuts the jid at its first slash, for example "user@host/phone" becomes "user@host"; a jid
     * with no slash is returned unchanged.
     */
    private String getJidFromResource(String jid){
        int slashIndex = jid.indexOf('/');
        if (slashIndex != -1){
            jid = jid.substring(0, slashIndex);
        }
        return jid;
    }

    public void addContactToRoster(String contact){
        roster.add(contact);
    }

    public void addContactToNewContacts(String contact){
        newContacts.add(contact);
    }

    /**
     * The type attribute is always groupchat, whatever xmlns is; the child order is x-mcast,
     * subject, addresses, body, url fields, location, receipt, and any reordering here changes the
     * wire format receivers parse.
     */
    @Override
    public String toXML(){
        StringBuilder packet=new StringBuilder();
        packet.append("<message");
        if(getTo()!=null){
            packet.append(" to=\"");
            packet.append(StringUtils.escapeForXML(getTo()));
            packet.append("\"");
        }
        if(getFrom()!=null){
            packet.append(" from=\"");
            packet.append(StringUtils.escapeForXML(getFrom()));
            packet.append("\"");
        }

        if(getPacketID()!=null){
            packet.append(" id=\"");
            packet.append(getPacketID());
            packet.append("\"");
        }

        packet.append(" type=\"");
        packet.append("groupchat");
        packet.append("\"");

        packet.append(">");
        packet.append(getXmcast());
        packet.append(getSubject());
        packet.append(getAddresses());
        packet.append(getBody());
        packet.append(getUrl());
        packet.append(getLocation());
        packet.append(getRequestReceipts());
        packet.append("</message>");

        return packet.toString();
    }

}
