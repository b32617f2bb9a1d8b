package mv.muc;

import org.jivesoftware.smack.packet.IQ;

/**
 * Asks the group host for the groups the user takes part in; the answer is an MVMucIQHolder.
 */
public class MVRoomsQuerying extends IQ {

    public static final String ELEMENT = "query";
    public static final String NAMESPACE = "urn:ixlator:xmpp:mcast:rooms";

    public MVRoomsQuerying() {
        super(ELEMENT, NAMESPACE);
        setType(Type.get);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.setEmptyElement();
        return xml;
    }
}
