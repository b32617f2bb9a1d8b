/*
 * Holds a group's id, subject and roster, and builds outgoing MVMucMessage objects from them.
 * create copies the room's current subject and roster into a new message of the given kind, and
 * each public method then sets its own fields on top. invite is the only method that changes the
 * room's roster, so messages built after it also name the new participants.
 */
package mv.muc;

import java.util.ArrayList;
import java.util.List;

/**
 * A group (multicast chat): its id, subject and participants. Each factory method returns the message
 * to send to the group host; every message names all participants, so that the host can deliver it.
 */
public class MVMucRoom {

    public final String name;
    public String subject;
    /**
     * getRoster hands out this live list, and the parser adds addresses to it directly.
     */
    private final List<String> roster = new ArrayList<String>();

    public MVMucRoom(String name, String subject) {
        this.name = name;
        this.subject = subject;
    }

    public MVMucRoom(String name, String subject, List<String> roster) {
        this(name, subject);
        // A null roster leaves the room with no participants. Otherwise the entries are copied, so
        // later changes to the caller's list do not reach the room.
        if (roster != null) {
            this.roster.addAll(roster);
        }
    }

    public List<String> getRoster() {
        return roster;
    }

    private MVMucMessage create(String ns) {
        MVMucMessage message = new MVMucMessage(name, ns);
        message.subject = subject;
        // The message gets a snapshot of the roster; later changes to the room do not alter a
        // message already built.
        message.roster.addAll(roster);
        return message;
    }

    /** Invites the contacts; from now on they are participants. */
    public MVMucMessage invite(List<String> contacts) {
        // The message's roster is copied before the loop, so it names the old participants, and
        // the invited ones appear only as new contacts.
        MVMucMessage message = create(MVMucMessage.INVITE);
        for (String contact : contacts) {
            // Skips existing participants and repeats within contacts. Example: roster [a], invite
            // [a, b, b] gives new contacts [b], room roster [a, b] and message roster [a].
            if (!roster.contains(contact)) {
                message.addContactToNewContacts(contact);
                roster.add(contact);
            }
        }
        return message;
    }

    public MVMucMessage leaving() {
        return create(MVMucMessage.LEAVING);
    }

    public MVMucMessage message(String body) {
        MVMucMessage message = create(MVMucMessage.MESSAGE);
        message.body = body;
        return message;
    }

    public MVMucMessage oob(String url, String desc, String accessToken, String contentId) {
        MVMucMessage message = create(MVMucMessage.OOB);
        message.url = url;
        message.desc = desc;
        message.accessToken = accessToken;
        message.contentId = contentId;
        return message;
    }

    public MVMucMessage icon(String icon) {
        MVMucMessage message = create(MVMucMessage.ICON);
        message.url = icon;
        return message;
    }

    public MVMucMessage subject(String subject) {
        MVMucMessage message = create(MVMucMessage.SUBJECT);
        // Only the message carries the new subject; the room's own subject field stays as it was.
        message.subject = subject;
        return message;
    }
}
