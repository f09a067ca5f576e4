/*
 * Stateless singleton ValueGetter that casts each item to StopEvent and returns its job id as the
 * key; other item types throw ClassCastException.
 */
package com.valnovo.mobileclient.storeforward;

import com.valnovo.mobileclient.domain.dispatch.StopEvent;

public final class JobIdKeyExtractor
implements StoreForwardEngine.ValueGetter {

   public static final JobIdKeyExtractor INSTANCE = new JobIdKeyExtractor();

   private JobIdKeyExtractor() {
   }


   @Override
   public final long getValue(Object item) {
      return ((StopEvent)item).getJobId();
   }
}
