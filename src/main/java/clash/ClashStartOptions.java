/*
 * Wraps an options object that lives on the Go side of the go.Seq bridge and is identified by an
 * integer reference number. Every property is read and written through native methods, so the Java
 * object keeps no copy of the values. equals, hashCode and toString each read all four properties
 * across the bridge.
 */
package clash;

import go.Seq;

import java.util.Arrays;

public final class ClashStartOptions implements Seq.Proxy {
    static {
        // Calling a static method of Clash forces that class to initialise before any native
        // method of this class runs.
        Clash.touch();
    }

    /**
     * Set once per instance and handed to Seq, which tracks this proxy against it.
     */
    private final int refnum;

    public ClashStartOptions() {
        // This constructor asks the Go side for a new object, while the int constructor wraps a
        // reference that already exists.
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    public ClashStartOptions(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof ClashStartOptions)) {
            return false;
        }
        ClashStartOptions that = (ClashStartOptions) o;
        java.lang.String value = this.getHomeDir();
        java.lang.String otherValue = that.getHomeDir();
        if (value == null) {
            if (otherValue != null)
                return false;
        } else if (!value.equals(otherValue))
            return false;
        value = this.getSocksListener();
        otherValue = that.getSocksListener();
        if (value == null) {
            if (otherValue != null)
                return false;
        } else if (!value.equals(otherValue))
            return false;
        value = this.getTrojanProxyServer();
        otherValue = that.getTrojanProxyServer();
        if (value == null) {
            if (otherValue != null)
                return false;
        } else if (!value.equals(otherValue))
            return false;
        return this.getTrojanProxyServerUdpEnabled() == that.getTrojanProxyServerUdpEnabled();
    }

    public final native java.lang.String getHomeDir();

    public final native java.lang.String getSocksListener();

    public final native java.lang.String getTrojanProxyServer();

    public final native boolean getTrojanProxyServerUdpEnabled();

    @Override
    public int hashCode() {
        // Hashes the same four values that equals compares, which keeps the two consistent.
        return java.util.Arrays.hashCode(new Object[] {getHomeDir(), getSocksListener(), getTrojanProxyServer(), getTrojanProxyServerUdpEnabled()});
    }

    @Override
    public final int incRefnum() {
        // Raises the Go-side count for this reference before returning its number.
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public final native void setHomeDir(java.lang.String v);

    public final native void setSocksListener(java.lang.String v);

    public final native void setTrojanProxyServer(java.lang.String v);

    public final native void setTrojanProxyServerUdpEnabled(boolean v);

    @Override
    public java.lang.String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ClashStartOptions").append("{");
        b.append("HomeDir:").append(getHomeDir()).append(",");
        b.append("SocksListener:").append(getSocksListener()).append(",");
        b.append("TrojanProxyServer:").append(getTrojanProxyServer()).append(",");
        b.append("TrojanProxyServerUdpEnabled:").append(getTrojanProxyServerUdpEnabled()).append(",");
        // The last property is also followed by a comma, e.g.
        // "ClashStartOptions{HomeDir:a,SocksListener:b,TrojanProxyServer:null,TrojanProxyServerUdpEnabled:false,}".
        return b.append("}").toString();
    }
}
