/*
 * Stand-in for the maker's service bootstrap module, which no registry serves: called by a
 * caller's service lifecycle when the service stops.
 */
package com.ralnoro.commons.service.bootstrap.support;

public interface ServiceDestroyer {

    void destroy();
}
