package com.valrera.android.xsbusi.service;

/**
 * Registered with the base services; it has nothing to fetch.
 */
public class TimeService extends BaseService<Object> {
}
