package com.quavaren.xml;

/**
 * Names a child element whose text an {@link XmlItemHandler} collects for each item.
 */
public class ValueIdentifier {
    private final String _tag;

    /**
     * The tag is stored as given; null and empty tags are not checked.
     */
    public ValueIdentifier(String tag) {
        _tag = tag;
    }

    public String getTag() {
        return _tag;
    }
}
