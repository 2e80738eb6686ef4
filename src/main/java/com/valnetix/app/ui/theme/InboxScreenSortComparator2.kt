package com.valnetix.app.ui.theme

import java.util.Comparator

// Orders conversations by last message time, newest first.
internal class InboxScreenSortComparator2 : Comparator<Conversation> {
    /**
     * Swapped arguments give newest first; null times sort last.
     */
    override fun compare(a: Conversation, b: Conversation): Int =
        compareValues(b.last_message_time, a.last_message_time)
}
