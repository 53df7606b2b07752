package com.valrera.android.xsbusi.module;

/**
 * The red packet service's config; its rules come with the init config.
 */
public class RedPacketConfigV2 {
}
