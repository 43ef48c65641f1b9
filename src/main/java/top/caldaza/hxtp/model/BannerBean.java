/*
 * Holds a list of banners, each a record of image, jump target and type, status, display order,
 * creation time and creator.
 */
package top.caldaza.hxtp.model;

import java.util.List;

public class BannerBean {
    public List<Banner> bannerList;

    public static class Banner {
        public Integer autoId;
        public Integer bannerStatus;
        public String ibImage;
        public String jumpId;
        public Integer jumpType;
        public Integer specialOrder;
        public String createTime;
        public Integer creator;
    }
}
