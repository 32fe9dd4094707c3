/*
 * Stand-in for the ad SDK's interface jp.co.galterix.android.e (not served here): the type
 * jp.co.galterix.android.b.a implements; it has no members.
 */
package jp.co.galterix.android;

public interface e {
}
