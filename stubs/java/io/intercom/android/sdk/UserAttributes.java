// Stand-in for the Intercom SDK (not served whole: 14.0.0 needs androidx.compose.material), see Intercom.
package io.intercom.android.sdk;

import java.util.HashMap;
import java.util.Map;

public class UserAttributes {
    private final Map<String, Object> attributes;

    private UserAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    /** The attribute's value by its name: the standard ones (email, name, ...) or a custom one. */
    public Object get(String name) {
        return attributes.get(name);
    }

    public static class Builder {
        private final Map<String, Object> attributes = new HashMap<>();

        private Builder with(String name, Object value) {
            attributes.put(name, value);
            return this;
        }

        public Builder withEmail(String email) { return with("email", email); }

        public Builder withSignedUpAt(Long timestamp) { return with("signed_up_at", timestamp); }

        public Builder withName(String name) { return with("name", name); }

        public Builder withPhone(String phone) { return with("phone", phone); }

        public Builder withUnsubscribedFromEmails(Boolean unsubscribed) { return with("unsubscribed_from_emails", unsubscribed); }

        public Builder withLanguageOverride(String language) { return with("language_override", language); }

        public Builder withCustomAttribute(String key, Object value) { return with(key, value); }

        public UserAttributes build() {
            return new UserAttributes(new HashMap<>(attributes));
        }
    }
}
