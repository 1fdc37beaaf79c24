/*
 * Holds one account provider's label and type for the add-account list. Items order by label,
 * ignoring case, with null labels first. Two items are equal when both their names and types
 * match, and an item with a null label never equals anything.
 */
package com.teltario.setupwizard;

import com.android.internal.util.CharSequences;

/**
 * An account provider: its label and account type.
 */
public class ProviderItem implements Comparable<ProviderItem>, AddAccountFragment.ProviderEntry {

    final CharSequence label;

    final String type;

    public ProviderItem(CharSequence name, String type) {
        label = name;
        this.type = type;
    }

    /**
     * Case-insensitive label order. A null label sorts before any non-null one. Example: null vs
     * "Mail" gives -1, and "mail" vs "Mail" gives 0.
     */
    public int compareByLabel(ProviderItem another) {
        if (label == null) {
            return another.label == null ? 0 : -1;
        } else if (another.label == null) {
            return 1;
        } else {
            return CharSequences.compareToIgnoreCase(label, another.label);
        }
    }

    @Override
    public int compareTo(ProviderItem another) {
        return compareByLabel(another);
    }

    @Override
    public boolean equals(Object object) {
        // A null label makes this false even when the item is compared with itself.
        if (object == null || !(object instanceof ProviderItem) || label == null) {
            return false;
        }
        ProviderItem another = (ProviderItem) object;
        // getName turns the CharSequence label into a String, so labels of different CharSequence
        // types with the same text still match.
        return getName().equals(another.getName()) && type.equals(another.getType());
    }

    public String getName() {
        // Returns "" for a null label, which keeps toString-based callers from getting null.
        return label == null ? "" : label.toString();
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "[Type:" + type + ",Name:" + label + "]";
    }
}
