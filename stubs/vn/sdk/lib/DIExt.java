// Stand-in for vn.sdk.lib's DIExt: the device fingerprint (fD) and sealed device record (sD) that MD.getDI hands back as JSON.
package vn.sdk.lib;

public class DIExt {
    private String fD;
    private String sD;

    public String getfD() {
        return fD;
    }

    public String getsD() {
        return sD;
    }
}
