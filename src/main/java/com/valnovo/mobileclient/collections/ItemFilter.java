/*
 * Base for filters: subclasses decide in shouldRetain whether to keep each item, and getFiltered
 * returns a new list of the kept items in the input's iteration order.
 */
package com.valnovo.mobileclient.collections;

import com.valnovo.mobileclient.utils.ClientUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class ItemFilter< T > {

    public abstract boolean shouldRetain( T item );

    public List< T > getFiltered( Collection< T > items ) {
        if ( ClientUtils.isEmpty( items ) ) {
            // An empty input returns the immutable empty list, so callers must not add to it.
            return Collections.emptyList();
        } else {
            // Removing through the iterator of a copy leaves the caller's collection unchanged and
            // avoids ConcurrentModificationException.
            List< T > filteredList = new ArrayList<>( items );
            for ( Iterator< T > i = filteredList.iterator(); i.hasNext(); ) {
                T item = i.next();
                if ( !shouldRetain( item ) ) {
                    i.remove();
                }
            }
            return filteredList;
        }
    }
}
