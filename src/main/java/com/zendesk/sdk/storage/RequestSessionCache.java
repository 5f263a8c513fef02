/*
 * Caches ticket forms in session scope; containsAllTicketForms lets a caller check that every
 * requested id is held, and getTicketFormsById reads them.
 */
package com.zendesk.sdk.storage;

import com.zendesk.sdk.model.request.fields.TicketForm;

import java.util.List;

public interface RequestSessionCache {

    public void updateTicketFormCache(List<TicketForm> ticketForms);

    public boolean containsAllTicketForms(List<Long> ticketFormIds);

    public List<TicketForm> getTicketFormsById(List<Long> ticketFormIds);
}
