package com.valnetix.app.ui.theme

import java.util.Comparator

// Orders conversations by last message time, newest first.
internal class InboxScreenSortComparator3 : Comparator<Conversation> {
    /**
     * Descending by time: b before a, and null times go last.
     */
    override fun compare(a: Conversation, b: Conversation): Int =
        compareValues(b.last_message_time, a.last_message_time)
}
