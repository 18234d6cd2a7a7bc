/*
 * Gathers, from each repeated item element, the text of chosen child tags during a SAX parse, and
 * serves it by item index. startElement opens an item or picks the listed tag being read.
 * characters buffers that tag's text, and endElement stores it trimmed or closes the item.
 */
package com.quavaren.xml;

import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects, for each element named itemTag, the text of the listed child tags (the first of each).
 */
public class GenericXmlItemHandler extends XmlItemHandler {
    private final String _itemTag;
    private final List<ValueIdentifier> _tags;
    /**
     * One map per finished item, in document order, so indices run from 0 to size()-1.
     */
    private final List<Map<ValueIdentifier, String>> _items = new ArrayList<>();
    private Map<ValueIdentifier, String> _currentItem;
    private ValueIdentifier _currentTag;
    private final StringBuilder _text = new StringBuilder();

    public GenericXmlItemHandler(String itemTag, List<ValueIdentifier> tags) {
        _itemTag = itemTag;
        _tags = tags;
    }

    @Override
    public int size() {
        return _items.size();
    }

    @Override
    public String getValueForIndex(int index, ValueIdentifier identifier) {
        return _items.get(index).get(identifier);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Uses the local name when the parser supplies one, else the qualified name.
        String name = localName == null || localName.isEmpty() ? qName : localName;
        if (name.equals(_itemTag)) {
            // An item start replaces any unfinished item, dropping what it held.
            _currentItem = new HashMap<>();
        } else if (_currentItem != null) {
            // Any other element start clears the current tag. So a listed tag that contains child
            // elements keeps no text unless a child is itself listed. When two identifiers share a
            // tag name, the last one in the list wins.
            _currentTag = null;
            for (ValueIdentifier tag : _tags) {
                if (tag.getTag().equals(name)) {
                    _currentTag = tag;
                    _text.setLength(0);
                }
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (_currentTag != null) {
            _text.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String name = localName == null || localName.isEmpty() ? qName : localName;
        if (name.equals(_itemTag) && _currentItem != null) {
            _items.add(_currentItem);
            _currentItem = null;
        } else if (_currentTag != null && _currentTag.getTag().equals(name)) {
            // Only the first occurrence per item is kept: <item><title> A
            // </title><title>B</title></item> stores title "A".
            if (!_currentItem.containsKey(_currentTag)) {
                _currentItem.put(_currentTag, _text.toString().trim());
            }
            _currentTag = null;
        }
    }
}
