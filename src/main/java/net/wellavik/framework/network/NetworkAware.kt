package net.wellavik.framework.network

/**
 * Marks a class whose web content depends on the network state.
 */
interface NetworkAware
