/*
 * Defines two fixed ActivityType instances, each holding an int value, with lookups by value or by
 * name.
 */
package com.amazon.whisperlink.service.activity;

import java.io.Serializable;

import org.apache.thrift.TEnum;

public class ActivityType
  implements TEnum, Serializable
{
  private final int value;
  public static final ActivityType DAC = new ActivityType(0);

  public static final ActivityType CDS = new ActivityType(1);

  private ActivityType(int value)
  {
    this.value = value;
  }

  @Override
  public int getValue() {
    return this.value;
  }

  /**
   * Any value other than 0 or 1 yields null; for example, 2 returns null.
   */
  public static ActivityType findByValue(int value) {
    switch (value) {
    case 0:
      return DAC;
    case 1:
      return CDS;
    }
    return null;
  }

  /**
   * Matching is exact and case-sensitive, and a null or unknown name returns null.
   */
  public static ActivityType findByName(String name)
  {
    if ("DAC".equals(name)) {
      return DAC;
    }
    if ("CDS".equals(name)) {
      return CDS;
    }
    return null;
  }
}
