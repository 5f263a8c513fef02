/*
 * Small widget on BaseWidgetProvider that supplies only its layout resource id.
 */
package com.valreVel.cloudPlayer;

import unnamed.BaseWidgetProvider;

public class SmallWidgetProvider
   extends BaseWidgetProvider {
   @Override
   public int getLayoutId() {
      return 2131493093;
   }
}
