/*
 * Holds an ordered list of properties whose names are unique: add refuses a property whose name is
 * already present, duplicate deep-copies each element through a serializer into a new list, and
 * equals compares the two lists element by element using this list's default type.
 */
package com.melrelix.web.view.app.widgets;

import com.melrelix.core.Duplicatable;
import com.melrelix.core.Property;
import com.melrelix.messaging.MessageSerializer;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class PropertyList extends ArrayList<Property> implements Duplicatable<PropertyList> {

    /**
     * Passed to Property.compareTo in equals; only the setting of the list on which equals is
     * called is used, not the other list's.
     */
    private Property.Type defaultType = Property.Type.DEFAULT;

    public PropertyList() {
    }

    public PropertyList(PropertyList properties) {
        super(properties);
    }

    @Override
    public boolean add(Property property) {
        String name = property.getName();

        // Linear scan over the current elements, so adding a second property named x to [x, y]
        // returns false and leaves the list unchanged.
        for (Property p : this) {
            if (p.getName().equals(name))
                return false;
        }

        return super.add(property);
    }

    public void setDefaultType(Property.Type type) {
        this.defaultType = type;
    }

    @Override
    public PropertyList duplicate() {
        MessageSerializer serializer = new MessageSerializer();
        PropertyList result = new PropertyList();

        for (Property property : this)
            result.add((Property) serializer.duplicate(property));

        return result;
    }

    @Override
    public boolean equals(Object that) {
        if (that == this)
            return true;

        if (!(that instanceof PropertyList))
            return false;

        ListIterator<Property> e1 = listIterator();
        ListIterator<Property> e2 = ((List)that).listIterator();

        while (e1.hasNext() && e2.hasNext()) {
            Property o1 = e1.next();
            Property o2 = e2.next();

            if (o1 == null || o2 == null) {
                if (o1 != o2)
                    return false;

            } else {
                if (o1.compareTo(o2, defaultType) != 0)
                    return false;
            }
        }

        // Equal only if both iterators ran out together, so [a, b] against [a] is unequal even
        // though a matched.
        return !(e1.hasNext() || e2.hasNext());
    }
}
