/*
 * Filters a list of account providers in place. filterProviders first keeps just one of three
 * known Exchange items, then drops old package types whose replacement is present, and finally
 * removes repeated entries. Every step mutates the caller's list and relies on ProviderItem
 * equality.
 */
package com.teltario.setupwizard.util;

import android.util.Log;

import com.teltario.setupwizard.ProviderItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProviderUtils {

    public static void removeExtraExchangeProviders(List<ProviderItem> providers) {
        // Candidates in priority order: whichever present candidate comes first is the one kept.
        List<ProviderItem> found = new ArrayList<ProviderItem>();
        found.add(new ProviderItem("Exchange", "com.google.android.gm.exchange"));
        found.add(new ProviderItem("Exchange", "com.android.exchange"));
        found.add(new ProviderItem("Exchange", "com.android.email"));

        Iterator<ProviderItem> foundIter = found.iterator();
        while (foundIter.hasNext()) {
            ProviderItem item = foundIter.next();
            // contains uses ProviderItem.equals, so a candidate matches only as that class defines
            // equality.
            if (!providers.contains(item)) {
                foundIter.remove();
            }
        }
        // Example: if the list holds the com.android.exchange and com.android.email items, found
        // becomes those two, index 0 stays and index 1 is removed; with one match or none nothing
        // is removed.
        if (found.size() >= 2) {
            for (int i = 1; i < found.size(); i++) {
                ProviderItem remItem = found.get(i);
                Log.i("SetupWizard.ProviderUtils", "remove provider: " + remItem);
                // remove drops only the first equal element; later copies are left for
                // removeDuplicateEntries.
                providers.remove(remItem);
            }
        }
    }

    /**
     * Leaves one Exchange provider: the extra Exchange entries and the old packages that a new one
     * replaces go.
     */
    public static void filterProviders(List<ProviderItem> providers) {
        removeExtraExchangeProviders(providers);
        removeDuplicateExchangeTypes(providers);
    }

    private static boolean containsProviderType(String type, List<ProviderItem> providers) {
        for (ProviderItem item : providers) {
            if (type.equals(item.getType())) {
                return true;
            }
        }
        return false;
    }

    private static void removeProviderType(String type, List<ProviderItem> providers) {
        // Deleting through the iterator lets the walk continue without a
        // ConcurrentModificationException.
        Iterator<ProviderItem> iterator = providers.iterator();
        while (iterator.hasNext()) {
            ProviderItem item = iterator.next();
            if (type.equals(item.getType())) {
                iterator.remove();
            }
        }
    }

    public static void removeDuplicateExchangeTypes(List<ProviderItem> providers) {
        final String exchangeOld = "com.android.exchange";
        final String emailOld = "com.android.email";
        final String exchangeNew = "com.teltario.exchange";
        final String emailNew = "com.teltario.email";

        // An old type goes only when its replacement exists, so a list holding just
        // com.android.exchange keeps it.
        if (containsProviderType(exchangeOld, providers)
                && containsProviderType(exchangeNew, providers)) {
            removeProviderType(exchangeOld, providers);
        }
        if (containsProviderType(emailOld, providers)
                && containsProviderType(emailNew, providers)) {
            removeProviderType(emailOld, providers);
        }
        removeDuplicateEntries(providers);
    }

    private static void removeDuplicateEntries(List<ProviderItem> list) {
        for (int i = 0; i < list.size() - 1; i++) {
            // j runs backwards, so removing index j never shifts an element still to be compared,
            // and the first occurrence stays. Example: [A,B,A,A] loses index 3, then index 2,
            // giving [A,B].
            for (int j = list.size() - 1; j > i; j--) {
                if (list.get(j).equals(list.get(i))) {
                    list.remove(j);
                }
            }
        }
    }

}
