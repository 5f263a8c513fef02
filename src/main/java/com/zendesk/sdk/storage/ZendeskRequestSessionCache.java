/*
 * Keeps ticket forms in memory for the session, keyed by id; a later update replaces a form with
 * the same id.
 */
package com.zendesk.sdk.storage;

import com.zendesk.sdk.model.request.fields.TicketForm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*package*/ class ZendeskRequestSessionCache implements RequestSessionCache {

    /**
     * Insertion-ordered, and putting an id again keeps its first position; every method
     * synchronizes on this object, so no two threads use the map at once.
     */
    private final Map<Long, TicketForm> ticketForms = new LinkedHashMap<>();

    @Override
    public synchronized void updateTicketFormCache(List<TicketForm> ticketForms) {
        if (ticketForms == null) {
            return;
        }
        for (TicketForm form : ticketForms) {
            if (form != null) {
                this.ticketForms.put(form.getId(), form);
            }
        }
    }

    @Override
    public synchronized boolean containsAllTicketForms(List<Long> ticketFormIds) {
        // A null list gives false, but an empty list gives true, since no id is missing.
        if (ticketFormIds == null) {
            return false;
        }
        for (Long id : ticketFormIds) {
            if (!ticketForms.containsKey(id)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public synchronized List<TicketForm> getTicketFormsById(List<Long> ticketFormIds) {
        // The result follows the requested ids, not cache order: unknown ids are dropped and
        // repeated ids repeat, so ids [3, 9, 3] with only 3 cached give form 3 twice.
        List<TicketForm> result = new ArrayList<>();
        if (ticketFormIds == null) {
            return result;
        }
        for (Long id : ticketFormIds) {
            TicketForm form = ticketForms.get(id);
            if (form != null) {
                result.add(form);
            }
        }
        return result;
    }
}
