package com.teltario.setupwizard;

/**
 * Lets a page of the fragment flow drop pages from the wizard's sequence while it runs.
 */
public interface DynamicPruneFragments {
    /** Moves on to the next page, then removes the given page from the sequence. */
    void removeSpecifyFragmentAndGoToNextOne(String tag);

    /** Removes the given page and its page indicator from the sequence. */
    void removeSpecifyFragment(String tag);

    boolean isFragmentExist(String tag);
}
