/*
 * Dark variant of SmallWidgetProvider that changes only the layout.
 */
package com.valreVel.cloudPlayer;

public class SmallDarkWidgetProvider
   extends SmallWidgetProvider {
   @Override
   public int getLayoutId() {
      return 2131493092;
   }
}
