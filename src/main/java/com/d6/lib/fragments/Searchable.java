package com.d6.lib.fragments;

/**
 * A tab whose list can be filtered by the search box.
 */
public interface Searchable {
    void search(String query);
}
