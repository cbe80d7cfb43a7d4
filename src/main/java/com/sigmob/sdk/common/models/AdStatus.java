/*
 * Four states an ad can be in: none, loading, ready, playing.
 */
package com.sigmob.sdk.common.models;

public enum AdStatus {
    AdStatusNone,
    AdStatusLoading,
    AdStatusReady,
    AdStatusPlaying
}
