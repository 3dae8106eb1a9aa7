// Stand-in for Essentials' UserMap: the users met so far, by name in lower case.
package com.earth2me.essentials;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;

public class UserMap {
    private final Cache<String, User> users = CacheBuilder.newBuilder().build();

    /** The user of this name, made when first met. */
    User getUser(String name) {
        try {
            return users.get(name.toLowerCase(), () -> new User(name));
        } catch (ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user of this name if he was met, else null. */
    User getKnownUser(String name) {
        return users.getIfPresent(name.toLowerCase());
    }

    /** The names of all users met, in lower case. */
    public Set<String> getAllUniqueUsers() {
        return new HashSet<String>(users.asMap().keySet());
    }
}
