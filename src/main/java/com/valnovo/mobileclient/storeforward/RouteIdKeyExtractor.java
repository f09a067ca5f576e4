/*
 * Stateless singleton ValueGetter that casts each item to Route and returns its route id as the
 * key; other item types throw ClassCastException.
 */
package com.valnovo.mobileclient.storeforward;

import com.valnovo.mobileclient.domain.dispatch.Route;

public final class RouteIdKeyExtractor
implements StoreForwardEngine.ValueGetter {

   public static final RouteIdKeyExtractor INSTANCE = new RouteIdKeyExtractor();

   private RouteIdKeyExtractor() {
   }


   @Override
   public final long getValue(Object item) {
      return ((Route)item).getRouteId();
   }
}
