/*
 * Carries one shared content item as a Smack packet extension. One constructor wraps details built
 * by the caller for sending, and the other fills them by walking an XmlPullParser. toXML and parse
 * use the same three child elements. The desc text does double duty: text containing '@' is read
 * as a location, other text maps to a ContentType, and a missing desc falls back to a type guessed
 * from the content id.
 */
package com.oblezo.android.engine.xmpp;

import com.oblezo.android.pico.contentsharing.ContentType;

import java.io.IOException;

import org.jivesoftware.smack.packet.PacketExtension;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Out-of-band sharing payload sent as <x xmlns="urn:ixlator:xmpp:oob"> with contentId,
 * accessToken and desc children.
 */
public class ContentSharingMessage implements PacketExtension {
    private static final String contentIdKey = "contentId";
    private static final String accessTokenKey = "accessToken";
    private static final String descriptionKey = "desc";

    private ContentSharingMessageDetails contentSharingMessageDetails;

    public ContentSharingMessageDetails getContentSharingMessageDetails() {
        return contentSharingMessageDetails;
    }
    public ContentSharingMessage(ContentSharingMessageDetails contentSharingMessageDetails){
        this.contentSharingMessageDetails = contentSharingMessageDetails;
    }


    /**
     * parse creates the details object only when it meets the x start tag, so the parser must be
     * on or before that tag.
     */
    public ContentSharingMessage(XmlPullParser parser) {
        parse(parser);
        // Ensures a type is set when parse assigned none.
        if (contentSharingMessageDetails.description == null)
            contentSharingMessageDetails.description = ContentType.extToContentType(contentSharingMessageDetails.contentId);
    }

    @Override
    public String toXML() {
        StringBuilder requestBuilder = new StringBuilder();
        requestBuilder.append("<" + getElementName() + " xmlns=\"" + getNamespace() + "\">");

        // Content id
        requestBuilder.append("<" + contentIdKey + ">" + contentSharingMessageDetails.contentId + "</" + contentIdKey + ">");

        // Access token
        requestBuilder.append("<" + accessTokenKey + ">" + contentSharingMessageDetails.accessToken + "</" + accessTokenKey + ">");

        // A location is sent as its stored string, and the '@' in it lets parse map it back to
        // LOCATION. Every other type, VCARD included, is written as the ContentType's string form
        // rather than the stored vCard text.
        if (contentSharingMessageDetails.description == ContentType.LOCATION) {
            requestBuilder.append("<" + descriptionKey + ">" + contentSharingMessageDetails.location + "</" + descriptionKey + ">");
        } else
            requestBuilder.append("<" + descriptionKey + ">" + contentSharingMessageDetails.description + "</" + descriptionKey + ">");


        // End of the message
        requestBuilder.append("</" + getElementName() + ">");

        return requestBuilder.toString();
    }


    /**
     * @return content id
     */
    public String getContentId() {
        return contentSharingMessageDetails.contentId;
    }

    public String getAccessToken() {
        return contentSharingMessageDetails.accessToken;
    }


    public ContentType getDescription() {
        return contentSharingMessageDetails.description;
    }

    private void parse(XmlPullParser parser) {
        // XmlPullParserException and IOException are swallowed, so malformed input keeps only the
        // fields read before the error.
        try {
            int eventType = parser.getEventType();
            String value = null;

            // Although the loop runs to END_DOCUMENT, it returns as soon as the closing x tag is
            // reached.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Reset at each start tag, so an empty element such as <desc/> yields null
                        // instead of the previous element's text.
                        value = null;
                        if (name.equalsIgnoreCase(getElementName())) {
                            contentSharingMessageDetails = new ContentSharingMessageDetails();
                        }
                        break;

                    case XmlPullParser.TEXT:
                        value = parser.getText();
                        break;

                    case XmlPullParser.END_TAG:
                        // The type is guessed from the content id only when no desc was read
                        // earlier. A desc that comes later overwrites it.
                        if (name.equalsIgnoreCase(contentIdKey)) {
                            contentSharingMessageDetails.contentId = value;
                            if (contentSharingMessageDetails.description == null)
                                contentSharingMessageDetails.description = ContentType.extToContentType(value);
                        } else if (name.equalsIgnoreCase(accessTokenKey)) {
                            contentSharingMessageDetails.accessToken = value;
                        } else if (name.equalsIgnoreCase(descriptionKey) && value != null) {
                            if (value.contains("@")) {
                                contentSharingMessageDetails.location = value;
                                contentSharingMessageDetails.description = ContentType.LOCATION;
                            } else
                                contentSharingMessageDetails.description = ContentType.StringToContentType(value);
                        }
                        // Stopping on the closing x tag keeps the loop from reading past this
                        // extension.
                        if (name.equalsIgnoreCase(getElementName()))
                            return;
                        break;


                }
                eventType = parser.next();

            }

        } catch (XmlPullParserException | IOException ignored) {

        }
    }

    @Override
    public String getElementName() {
        return "x";
    }

    @Override
    public String getNamespace() {

        return "urn:ixlator:xmpp:oob";
    }

    /**
     * Mutable holder for one item: description is the ContentType, while the raw location and
     * vCard text are kept apart in location and vcard.
     */
    public static class ContentSharingMessageDetails {
        private String contentId;
        private String accessToken;
        public long recordId;
        private String vcardStr;
        private ContentType description;

        private String vcard;
        private String location;

        public ContentSharingMessageDetails(String contentId, String accessToken, ContentType description) {
            this.contentId = contentId;
            this.accessToken = accessToken;
            this.description = description;
        }

        /**
         * contentId is assigned first because the fallbacks in setDescription(String) derive the
         * type from it.
         */
        public ContentSharingMessageDetails(String contentId, String accessToken, String description) {
            this.contentId = contentId;
            this.accessToken = accessToken;
            setDescription(description);
        }

        public ContentSharingMessageDetails() {

        }


        public String getContentId() {
            return contentId;
        }

        public String getAccessToken() {
            return accessToken;
        }


        public ContentType getDescription() {
            return description;

        }

        public void setContentId(String contentId) {
            this.contentId = contentId;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }

        public void setDescription(ContentType description) {
            this.description = description;
        }

        /**
         * Null or plain text takes the content id's extension type. Text containing BEGIN:VCARD is
         * kept as the vcard, and text with '@' is kept as the location. The vCard test runs first,
         * so a vCard holding an e-mail address still counts as VCARD.
         */
        public void setDescription(String description) {
            if (description == null)
                this.description = ContentType.extToContentType(contentId);
            else if (description.contains("BEGIN:VCARD")) {
                this.description = ContentType.VCARD;
                vcard = description;
            } else if (description.contains("@")) {
                location = description;
                this.description = ContentType.LOCATION;
            } else
                this.description = ContentType.extToContentType(contentId);
        }

        public double[] getLocation() {
            double[] location = new double[2];
            if (this.location != null) {
                String[] strArr = this.location.split("@");
                if (strArr.length == 2) {
                    try {
                        location[0] = Double.parseDouble(strArr[0]);
                        location[1] = Double.parseDouble(strArr[1]);
                    } catch (Throwable ignore_ex) {
                    }
                }
            }
            return location;
        }

        public String getLocationStr() {
            return location;
        }
        public String getVcard(){
            return vcard;
        }
    }
}
