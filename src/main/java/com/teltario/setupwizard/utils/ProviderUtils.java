/*
 * Cleans a list of account provider entries in place. When both an older and a newer provider of
 * the same kind are present (exchange or email), every entry of the older type is removed. After
 * that, any entry equal to an earlier one is dropped, so the first occurrence is kept.
 */
package com.teltario.setupwizard.utils;

import com.teltario.setupwizard.AddAccountFragment;

import java.util.Iterator;
import java.util.List;

public class ProviderUtils {

     /**
      * Pairs are matched by index: oldTypes[k] is removed only when newTypes[k] is also present.
      * An old type that appears alone stays in the list.
      */
     public static void removeSameElement(List<AddAccountFragment.ProviderEntry> providerList) {
         String[] oldTypes = { "com.android.exchange", "com.android.email" };
         String[] newTypes = { "com.teltario.exchange", "com.teltario.email" };
         if (containsType(oldTypes[0], providerList) && containsType(newTypes[0], providerList)) {
             removeType(oldTypes[0], providerList);
         }
         if (containsType(oldTypes[1], providerList) && containsType(newTypes[1], providerList)) {
             removeType(oldTypes[1], providerList);
         }
         removeDuplicateProvider(providerList);
    }

     private static boolean containsType(String type, List<AddAccountFragment.ProviderEntry> providerList) {
         boolean result = false;
         for (AddAccountFragment.ProviderEntry entry : providerList) {
             if (type.equals(entry.getType())) {
                 result = true;
                 break;
             }
         }
         return result;
    }

     private static void removeType(String type, List<AddAccountFragment.ProviderEntry> providerList) {
         Iterator<AddAccountFragment.ProviderEntry> iter = providerList.iterator();
         while (iter.hasNext()) {
             AddAccountFragment.ProviderEntry entry = iter.next();
             if (type.equals(entry.getType())) {
                 iter.remove();
             }
         }
    }

     /**
      * Equality comes from ProviderEntry.equals. For each i, the inner loop walks from the end
      * down to i+1, so removing an element never shifts an index still to be checked. Example:
      * [A,B,A,A] with i=0 removes index 3 and then index 2, leaving [A,B].
      */
     private static void removeDuplicateProvider(List<AddAccountFragment.ProviderEntry> providerList) {
         for (int i = 0; i < providerList.size() - 1; i++) {
             for (int j = providerList.size() - 1; j > i; j--) {
                 if (providerList.get(j).equals(providerList.get(i))) {
                     providerList.remove(j);
                }
            }
        }
    }
}
