/*
 * Installs the resolver that TunnelConfig uses for location configs that name their server by
 * host name: the name's first IPv4 address, found the same way as MatchReports.resolve, or null.
 * Installing again only replaces it with the same resolver.
 */
package com.evvizo.app;

/** Host names of servers to IPv4 addresses. */
final class HostnameLookup {

    private HostnameLookup() {}

    static void install() {
        TunnelConfig.hostnameResolver = MatchReports::resolve;
    }
}
