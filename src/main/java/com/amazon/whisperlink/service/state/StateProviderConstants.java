/*
 * Fixed metadata for the state provider interface: a long and a short identifier string, plus a
 * current and a minimum supported version, both set to 1.
 */
package com.amazon.whisperlink.service.state;

public class StateProviderConstants {

  /**
   * The version of the interface.
   */
  public static final short STATE_PROVIDER_VERSION = 1;
  
  /**
   * The minimum supported version for this interface.
   */
  public static final short STATE_PROVIDER_MIN_SUPPORTED_VERSION = 1;

  /**
   * The identifier of the interface.
   */
  public static final String STATE_PROVIDER_IDENTIFIER =
    "amzn.state";

  /**
   * The short identifier of the interface.
   */
  public static final String STATE_PROVIDER_SHORT_IDENTIFIER =
    "StateProvider";
  
}
