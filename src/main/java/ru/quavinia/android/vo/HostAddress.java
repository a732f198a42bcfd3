/*
 * Immutable pairing of a host name with an address. Equality is by value, so lists of these
 * compare by content and duplicates match in hash-based sets.
 */
package ru.quavinia.android.vo;

import java.util.Objects;

/**
 * An address to use for a host name.
 */
public class HostAddress {
    private final String host;
    private final String address;

    public HostAddress(String host, String address) {
        this.host = host;
        this.address = address;
    }

    public String getHost() {
        return host;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof HostAddress)) {
            return false;
        }
        HostAddress other = (HostAddress) o;
        // Objects.equals accepts nulls, so two pairs whose fields are both null still count as
        // equal.
        return Objects.equals(host, other.host) && Objects.equals(address, other.address);
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, address);
    }
}
