package com.midara.hads;

/**
 * MidaraBannerLayout builds a layout only for BANNER_TYPE. Any other value logs unsupported type.
 */
public enum BannerType
{
    BANNER_TYPE
}
