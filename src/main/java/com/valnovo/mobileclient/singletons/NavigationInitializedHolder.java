package com.valnovo.mobileclient.singletons;

/**
 * Stores a shared flag telling whether navigation has been initialized.
 */
public enum NavigationInitializedHolder implements ValueAccessor<Boolean> {

   /**
    * Starts false; setValue accepts null, which getValue then returns.
    */
   INSTANCE {
      private Boolean heldValue = false;

      @Override
      public Boolean getValue() {
         return getHeldValue();
      }

      @Override
      public void setValue(Boolean value) {
         heldValue = value;
      }

      /**
       * @return the value
       */
      public Boolean getHeldValue() {
         return heldValue;
      }
   };
}
