/*
 * Carries the groups, each with its id, optional subject and participant JIDs, in both directions.
 * getIQChildElementBuilder writes every MVMucRoom as a room element with one address child per
 * roster entry. Provider.parse reads that same shape back into the rooms list. Both sides use the
 * element name and namespace of MVRoomsQuerying, so the answer has the same child element as the
 * query.
 */
package mv.muc;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

import java.util.ArrayList;
import java.util.List;

/**
 * The group host's answer to MVRoomsQuerying: the groups with their subject and participants.
 * {@link Provider} parses it; it is registered with Smack's ProviderManager.
 */
public class MVMucIQHolder extends IQ {

    /**
     * The parser adds to this list in document order, and the builder writes whatever it holds
     * when the IQ is serialized.
     */
    public final List<MVMucRoom> rooms = new ArrayList<MVMucRoom>();

    public MVMucIQHolder() {
        super(MVRoomsQuerying.ELEMENT, MVRoomsQuerying.NAMESPACE);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the opening query tag, so the room elements that follow become its children.
        xml.rightAngleBracket();
        for (MVMucRoom room : rooms) {
            xml.append("<room groupId=\"").append(StringUtils.escapeForXML(room.name)).append("\"");
            // A null subject leaves the attribute out, so parsing the result gives a null subject
            // again.
            if (room.subject != null) {
                xml.append(" subject=\"").append(StringUtils.escapeForXML(room.subject)).append("\"");
            }
            xml.append(">");
            for (String jid : room.getRoster()) {
                xml.append("<address jid=\"").append(StringUtils.escapeForXML(jid)).append("\"/>");
            }
            xml.append("</room>");
        }
        return xml;
    }

    public static class Provider extends IQProvider<MVMucIQHolder> {
        @Override
        public MVMucIQHolder parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
            MVMucIQHolder holder = new MVMucIQHolder();
            MVMucRoom room = null;
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.START_TAG) {
                    if ("room".equals(parser.getName())) {
                        // A room without a groupId attribute gets a null name. Each room becomes
                        // the target of the address tags that follow it.
                        room = new MVMucRoom(parser.getAttributeValue("", "groupId"), parser.getAttributeValue("", "subject"));
                        holder.rooms.add(room);
                    } else if ("address".equals(parser.getName()) && room != null) {
                        room.getRoster().add(parser.getAttributeValue("", "jid"));
                    }
                } else if (event == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                    return holder;
                }
            }
        }
    }
}
