package com.valnovo.mobileclient.singletons;

/**
 * Holds the mileage associated with a coordinate as a shared value.
 */
public enum MileageHolderForCoordinates implements ValueAccessor<Double> {

   /**
    * Holds null until setValue is first called; unsynchronized.
    */
   INSTANCE {
      private Double heldValue;

      @Override
      public Double getValue() {
         return getHeldValue();
      }

      @Override
      public void setValue(Double value) {
         heldValue = value;
      }

      /**
       * @return the value
       */
      public Double getHeldValue() {
         return heldValue;
      }
   };
}
