/*
 * Stateless singleton ValueGetter that casts each item to StopEvent and returns its stop id as the
 * key; other item types throw ClassCastException.
 */
package com.valnovo.mobileclient.storeforward;

import com.valnovo.mobileclient.domain.dispatch.StopEvent;

public final class StopIdKeyExtractor
implements StoreForwardEngine.ValueGetter {

   public static final StopIdKeyExtractor INSTANCE = new StopIdKeyExtractor();

   private StopIdKeyExtractor() {
   }


   @Override
   public final long getValue(Object item) {
      return ((StopEvent)item).getStopId();
   }
}
