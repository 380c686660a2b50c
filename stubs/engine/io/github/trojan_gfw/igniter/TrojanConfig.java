// VPN engine stand-in: not the real engine; a plain replacement so the app's code runs.
package io.github.trojan_gfw.igniter;

public class TrojanConfig {
    private String remoteServerRemark = "";
    private String remoteAddr = "";
    private int remotePort;
    private String password = "";
    private String sni = "";
    private boolean verifyCert;
    private boolean enableIpv6;
    private int speed;

    public String getRemoteServerRemark() { return remoteServerRemark; }
    public void setRemoteServerRemark(String v) { remoteServerRemark = v; }
    public String getRemoteAddr() { return remoteAddr; }
    public void setRemoteAddr(String v) { remoteAddr = v; }
    public int getRemotePort() { return remotePort; }
    public void setRemotePort(int v) { remotePort = v; }
    public String getPassword() { return password; }
    public void setPassword(String v) { password = v; }
    public String getSNI() { return sni; }
    public void setSNI(String v) { sni = v; }
    public boolean getVerifyCert() { return verifyCert; }
    public void setVerifyCert(boolean v) { verifyCert = v; }
    public boolean getEnableIpv6() { return enableIpv6; }
    public void setEnableIpv6(boolean v) { enableIpv6 = v; }
    public int getSpeed() { return speed; }
    public void setSpeed(int v) { speed = v; }

    /** True when the address, the port and the password are set. */
    public boolean isValidRunningConfig() {
        return remoteAddr != null && !remoteAddr.isEmpty() && remotePort > 0
                && password != null && !password.isEmpty();
    }
}
