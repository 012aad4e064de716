/*
 * Holds one account's connection settings: credentials, server host and port, an optional outbound
 * host and port with an on/off flag, an operator code, a realm and an authentication user.
 * toString renders every field except authUser, password included, as a single bracketed line.
 */
package com.selsafen.profile;

public final class UserProfile {
	public String userName;
    public String password;
    public String host;
    public int port;
    /**
     * smsHost and smsPort are private with no accessor, so they are only ever read by toString and
     * stay null and 0 unless set by reflection.
     */
    private String smsHost;
    private int smsPort;
    public String outBoundHost;
    public int outBoundPort;
    public boolean outBoundEnabled;
    public String opCode;
    public String realm;
	public String authUser;

    @Override
    public String toString() {
        return (new StringBuilder("UserProfile [userName=")).append(userName).append(", password=").append(password)
                .append(", host=").append(host).append(", port=").append(port)
                .append(", smsHost=").append(smsHost)
                .append(", smsPort=").append(smsPort).append(", outBound="
                        + outBoundHost).append(", outBoundPort=").append(outBoundPort)
                .append(", isOutBound=").append(outBoundEnabled)
                .append(", opCode=").append(opCode)
                .append(", realm=").append(realm).append("]").toString();
    }
}
