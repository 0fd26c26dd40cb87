/*
 * Holds one mutable, package-visible static integer, initialized to 0x201.
 */
package dranozo.sdk;

class Defaults {
  public static int value = 0x201;
}
