package com.aldatra.anime.ads;

/**
 * Part of the ad network stand-in (see AdBannerHelper): where a banner stands on a screen.
 */
public enum AdPosition {
    CONTENT
}
