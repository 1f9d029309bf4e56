/*
 * Declares an empty package-private class with no members.
 */
package com.kk.kkads.ads;

class AdsPlaceholder {
}
