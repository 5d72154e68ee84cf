// Stand-in for the outside Hydra VPN SDK: one VPN location, its lower-case country code and server count
// (Gson turns it to and from {"country":"de","servers":4}).
package com.anchorfree.hydrasdk.api.data;

public class Country {

    private String country;
    private int servers;

    public Country(String country, int servers) {
        this.country = country;
        this.servers = servers;
    }

    public String getCountry() {
        return country;
    }

    public int getServers() {
        return servers;
    }
}
