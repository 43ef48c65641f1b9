/*
 * Holds version-check data for both Android and iOS.
 */
package top.caldaza.hxtp.model;

public class UpdateVersionBean {

    public String updateMsg;
    public String androidLink;
    public String createTime;
    public String androidSwitch;
    public String androidVersion;
    public String iosVersion;
    public String iosSwitch;

    /**
     * True only when androidSwitch is exactly "1"; null or any other value gives false.
     */
    public boolean isForceUpdate() {
        return "1".equals(androidSwitch);
    }
}
