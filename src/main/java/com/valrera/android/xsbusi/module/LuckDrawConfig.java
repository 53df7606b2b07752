package com.valrera.android.xsbusi.module;

/**
 * The lucky draw service's config; its rules come with the init config.
 */
public class LuckDrawConfig {
}
