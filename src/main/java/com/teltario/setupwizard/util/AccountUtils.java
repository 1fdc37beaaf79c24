/*
 * Forwards the provider list to ProviderUtils.removeDuplicateExchangeTypes and does nothing else,
 * so both names give the same result.
 */
package com.teltario.setupwizard.util;

import com.teltario.setupwizard.ProviderItem;

import java.util.List;

public class AccountUtils {

    /**
     * The same as ProviderUtils.removeDuplicateExchangeTypes.
     */
    public static void removeDuplicateExchangeTypes(List<ProviderItem> providers) {
        ProviderUtils.removeDuplicateExchangeTypes(providers);
    }
}
