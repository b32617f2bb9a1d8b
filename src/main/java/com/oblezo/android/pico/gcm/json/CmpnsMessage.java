/*
 * Holds a push message made of a type, a body, a message id and a list of name/value Attributes.
 * It is built either by parsing a JSON string or from plain values. Parsing reads the fields from
 * the JSON object and turns each element of the optional "attributes" array into an Attribute.
 * Serialization goes the other way, either to a JSONObject or to a JSON string built by hand. The
 * add, set and lookup methods all work on the same attribute list, and both serializers read it at
 * the moment they are called.
 */
package com.oblezo.android.pico.gcm.json;

import com.oblezo.android.pico.c2dm.Attribute;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CmpnsMessage extends BaseJsonObject implements Serializable {

    private final String type;
    private final String body;
    private final String messageId;
    /**
     * Not final, because setAttribute replaces the list and addAttriubute appends to whichever
     * list is current.
     */
    private List<Attribute> attributes;

    public CmpnsMessage(String jsonString) throws JSONException {
        JSONObject parsedObject = new JSONObject(jsonString);
        this.type = getJsonStringValue(parsedObject, "type");
        this.body = getJsonStringValue(parsedObject, "body");
        this.messageId = getJsonStringValue(parsedObject, "messageId");
        this.attributes = new ArrayList<Attribute>();
        // A missing array leaves the list empty; each element must be a JSON object, or
        // getJSONObject throws JSONException and construction fails.
        JSONArray arr = getJsonArrayValue(parsedObject, "attributes");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject jsonObj = arr.getJSONObject(i);
                Attribute attr = new Attribute(jsonObj);
                this.attributes.add(attr);
            }
        }
    }

    public CmpnsMessage(String type, String body, String messageId) {
        this.type = type;
        this.body = body;
        this.messageId = messageId;
        this.attributes = new ArrayList<Attribute>();
    }

    public String getType() {
        return this.type;
    }

    public String getMessageId() {
        return this.messageId;
    }

    public String getDisplayType() {
        if (this.type == null) return "?";
        return "?";
    }

    public String getBody() {
        return this.body;
    }

    /**
     * Returns a read-only view rather than a copy, so attributes added later still show through
     * it.
     */
    public List<Attribute> getAttributes() {
        return Collections.unmodifiableList(this.attributes);
    }

    public String getAttribute(final String name) {
        if (this.attributes == null || name == null || this.attributes.isEmpty())
            return null;
        // Scans in insertion order and returns the first match, so with duplicate names the
        // earliest added value wins.
        for (Attribute attribute : this.attributes) {
            if (attribute.getName().equals(name)) {
                return attribute.getValue();
            }
        }
        return null;
    }

    /**
     * Keeps the caller's list itself, so changes the caller makes to it afterwards also appear in
     * this message.
     */
    public void setAttribute(final List<Attribute> attributes) {
        this.attributes = attributes;
    }

    public void addAttriubute(final String name, final String value) {
        // A null name or value is dropped silently instead of being stored.
        if (name == null || value == null) return;
        this.attributes.add(new Attribute(name, value));
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("type", this.type);
        obj.put("body", this.body);
        obj.put("messageId", this.messageId);
        if (this.attributes != null) {
            // The text from jsonCollectionStr is parsed back into a JSONArray so the attributes
            // nest as a real array and not as a quoted string.
            obj.put("attributes", new JSONArray(String.valueOf(jsonCollectionStr(this.attributes, true))));
        }

        return obj;
    }

    @Override
    public String toJsonString() throws JSONException {
        StringBuilder objStr = new StringBuilder();
        objStr.append("{");
        objStr.append("\"type\":").append("\"").append(escapeJson(this.type)).append("\",");
        objStr.append("\"body\":").append("\"").append(escapeJson(this.body)).append("\",");
        objStr.append("\"messageId\":").append("\"").append(escapeJson(this.messageId)).append("\"");
        // The attributes key is left out entirely when the list is empty.
        if (!this.attributes.isEmpty()) {
            objStr.append(",\"attributes\":");

            objStr.append(jsonCollectionStr(this.attributes, true));
        }

        objStr.append("}");
        // Every slash in the finished text, attribute values included, becomes backslash-slash, so
        // a body of a/b is written as a\/b.
        return objStr.toString().replace("/", "\\/");
    }

    private static String escapeJson(String s) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                // Quotes and backslashes get a leading backslash so a value cannot close its JSON
                // string early.
                case '"':
                case '\\':
                    sb.append('\\').append(c);
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    // Other control characters below 0x20 become a backslash-u escape with four
                    // hex digits, so character 1 is written as backslash-u-0001.
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "CmpnsMessage{" +
                "type='" + type + '\'' +
                ", body='" + body + '\'' +
                ", messageId='" + messageId + '\'' +
                ", attributes=" + attributes +
                '}';
    }
}
