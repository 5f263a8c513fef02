// Stand-in for the Zendesk SDK's model (not served here): a ticket form.
package com.zendesk.sdk.model.request.fields;

public class TicketForm {
    private long id;
    private String name;

    public TicketForm(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
