// Stand-in for the Zendesk SDK's model (not served here): an identity with an optional e-mail and name.
package com.zendesk.sdk.model.access;

public class AnonymousIdentity implements Identity {
    private String email;
    private String name;
    private String externalId;

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getExternalId() {
        return externalId;
    }

    public static class Builder {
        private String email;
        private String name;
        private String externalId;

        public Builder withEmailIdentifier(String email) {
            this.email = email;
            return this;
        }

        public Builder withNameIdentifier(String name) {
            this.name = name;
            return this;
        }

        public Builder withExternalIdentifier(String externalId) {
            this.externalId = externalId;
            return this;
        }

        public Identity build() {
            AnonymousIdentity identity = new AnonymousIdentity();
            identity.email = email;
            identity.name = name;
            identity.externalId = externalId;
            return identity;
        }
    }
}
