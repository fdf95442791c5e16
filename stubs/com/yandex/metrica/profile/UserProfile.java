/* Stand-in for AppMetrica's UserProfile: the attribute updates of one profile report. */
package com.yandex.metrica.profile;

import java.util.ArrayList;
import java.util.List;

/**
 * apply takes an Attribute; AppMetrica's takes the UserProfileUpdate from withValue.
 */
public class UserProfile {
    private final List<Attribute> updates;

    private UserProfile(List<Attribute> updates) {
        this.updates = updates;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return updates.toString();
    }

    public static class Builder {
        private final List<Attribute> updates = new ArrayList<>();

        public Builder apply(Attribute update) {
            updates.add(update);
            return this;
        }

        public UserProfile build() {
            return new UserProfile(new ArrayList<>(updates));
        }
    }
}
