/*
 * Stand-in for the ad SDK's type jp.co.galterix.android.c (not served here): the type
 * jp.co.galterix.android.b.a holds; it has no members.
 */
package jp.co.galterix.android;

public class c {
}
