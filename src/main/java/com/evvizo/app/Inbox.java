/*
 * Tells which ticket answers the user has not opened yet. An answer is known by its key, the
 * ticket id and the time of its last message joined with '@'; opening the ticket stores that key
 * in the store's seen answers (through MainActivity.answerSeen), and PushPlan reads the same form
 * back. An answered ticket is unread while its key is missing and the answer is recent, so that
 * old answers do not all turn new again after the seen set is cleared at sign-out.
 */
package com.evvizo.app;

import java.util.Set;

/** «جواب تازه» for support tickets. */
final class Inbox {

    /** Answers older than this many days never count as new. */
    static final int NEW_DAYS = 30;

    private Inbox() {}

    /** The seen-answer key, "<ticket>@<ISO time of the last message>". */
    static String key(Models.Ticket ticket) {
        return ticket.id + "@" + ticket.lastMessageAt;
    }

    static boolean isUnread(Models.Ticket ticket, Set<String> seen, long now) {
        long at = Fmt.parseIso(ticket.lastMessageAt);
        // A time that does not parse never counts as new, like Videos.isNew.
        return "answered".equals(ticket.status) && at > 0 && now - at < NEW_DAYS * 86_400_000L
                && !seen.contains(key(ticket));
    }
}
