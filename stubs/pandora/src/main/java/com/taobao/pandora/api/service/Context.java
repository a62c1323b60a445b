/*
 * Stand-in for the Pandora container's context handed to an Initializer. No caller reads any of
 * its members, so it has none.
 */
package com.taobao.pandora.api.service;

public interface Context {
}
