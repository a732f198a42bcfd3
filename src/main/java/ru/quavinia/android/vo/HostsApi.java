/*
 * Holder read from JSON by Gson. The fields are not final and the clear flags have no constructor
 * argument, so they stay false unless the JSON sets them. A list the JSON omits stays null, as
 * with a message of {}.
 */
package ru.quavinia.android.vo;

import java.util.List;

/**
 * Hosts sent in a push or in remote config: the API host names and fixed addresses, each list
 * replacing the known one when its clear flag is set.
 */
public class HostsApi {
    private List<String> hostNames;
    private List<HostAddress> addresses;
    private boolean clearHostNames;
    private boolean clearAddresses;

    public HostsApi(List<String> hostNames, List<HostAddress> addresses) {
        this.hostNames = hostNames;
        this.addresses = addresses;
    }

    public List<String> getHostNames() {
        return hostNames;
    }

    public List<HostAddress> getAddresses() {
        return addresses;
    }

    public boolean isClearHostNames() {
        return clearHostNames;
    }

    public boolean isClearAddresses() {
        return clearAddresses;
    }
}
