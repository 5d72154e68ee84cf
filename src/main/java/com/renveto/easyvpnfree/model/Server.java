/*
 * Holds one server as DBHelper.getRandomServer rebuilds it, with one setter per column of the
 * server table in SERVER_COLUMNS order. Every value stays the text that was stored, so numbers
 * such as score, ping, speed or uptime must be parsed before they are compared or summed. Nothing
 * here checks or converts a value.
 */
package com.renveto.easyvpnfree.model;

/**
 * One VPN server: the columns of the public server list, as strings, plus the city.
 * configData is the base64 of the server's OpenVPN client config.
 */
public class Server {

    private String hostName;
    private String ip;
    /**
     * Kept as text as the list gives it; it is not the countries table's score, which marks super
     * VIP countries.
     */
    private String score;
    private String ping;
    private String speed;
    private String countryLong;
    private String countryShort;
    private String numVpnSessions;
    private String uptime;
    private String totalUsers;
    private String totalTraffic;
    private String logType;
    private String operator;
    private String message;
    /**
     * The stored value is handed over unchanged; decoding is left to whoever reads it.
     */
    private String configData;
    /**
     * city has no column in the server table, so a Server from DBHelper has it null until setCity
     * is called.
     */
    private String city;

    /**
     * All fields start null; a Server from DBHelper has every list column set, possibly to an
     * empty string for a value the source lacked.
     */
    public Server() {
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getPing() {
        return ping;
    }

    public void setPing(String ping) {
        this.ping = ping;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getCountryLong() {
        return countryLong;
    }

    public void setCountryLong(String countryLong) {
        this.countryLong = countryLong;
    }

    public String getCountryShort() {
        return countryShort;
    }

    public void setCountryShort(String countryShort) {
        this.countryShort = countryShort;
    }

    public String getNumVpnSessions() {
        return numVpnSessions;
    }

    public void setNumVpnSessions(String numVpnSessions) {
        this.numVpnSessions = numVpnSessions;
    }

    public String getUptime() {
        return uptime;
    }

    public void setUptime(String uptime) {
        this.uptime = uptime;
    }

    public String getTotalUsers() {
        return totalUsers;
    }

    public void setTotalUsers(String totalUsers) {
        this.totalUsers = totalUsers;
    }

    public String getTotalTraffic() {
        return totalTraffic;
    }

    public void setTotalTraffic(String totalTraffic) {
        this.totalTraffic = totalTraffic;
    }

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getConfigData() {
        return configData;
    }

    public void setConfigData(String configData) {
        this.configData = configData;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
