package com.urbanairship.push;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in for Urban Airship's push manager: keeps the device's tag set.
 */
public class PushManager {
    private final Set<String> _tags = new TreeSet<>();

    public TagEditor editTags() {
        return new TagEditor(this);
    }

    public synchronized Set<String> getTags() {
        return Collections.unmodifiableSet(new TreeSet<>(_tags));
    }

    synchronized void setTags(Set<String> tags) {
        _tags.clear();
        _tags.addAll(tags);
    }
}
