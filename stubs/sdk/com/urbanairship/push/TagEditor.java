package com.urbanairship.push;

import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in for Urban Airship's tag editor: collects adds and removes, applied together.
 */
public class TagEditor {
    private final PushManager _pushManager;
    private final Set<String> _tags;

    TagEditor(PushManager pushManager) {
        _pushManager = pushManager;
        _tags = new TreeSet<>(pushManager.getTags());
    }

    public TagEditor addTag(String tag) {
        _tags.add(tag);
        return this;
    }

    public TagEditor removeTag(String tag) {
        _tags.remove(tag);
        return this;
    }

    /**
     * Sets the local tags only; Urban Airship also uploads them.
     */
    public void apply() {
        _pushManager.setTags(_tags);
    }
}
