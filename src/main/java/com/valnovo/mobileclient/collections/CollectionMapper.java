/*
 * Base for converters: subclasses map one item, and mapAll applies map to each item in order. It
 * returns an immutable empty set when ClientUtils.isEmpty reports the input empty, and a new list
 * otherwise.
 */
package com.valnovo.mobileclient.collections;

import com.valnovo.mobileclient.utils.ClientUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class CollectionMapper< T, D > {

    public abstract D map( T item );

    public Collection< D > mapAll( Collection< T > items ) {
        if ( ClientUtils.isEmpty( items ) ) {
            return Collections.emptySet();
        } else {
            List< D > resultList = new ArrayList<>();
            for ( T item : items ) {
                resultList.add( map( item ) );
            }
            return resultList;
        }
    }

}
