/*
 * Holds the detail of one compose target: its images, success count and the goods it needs. Each
 * needed item pairs the required count with the count the user holds.
 */
package top.caldaza.hxtp.model;

import java.util.List;

/**
 * <p>Description:合成详情</p>
 */

public class ComposeDetailBean {
    public Integer cgId;
    public String indexImage;
    public Integer composeSuccessNum;
    public String collectionName;
    public String ciName;
    public String topShowSrc;
    public List<String> detailImage;
    public List<NeedGoods> needGoods;
    public List<String> iconList;
    public String topShowType;

    public static class NeedGoods {
        public Integer cgId;
        public String indexImage;
        /**
         * Boxed and uninitialized, so it stays null unless set; null-check it before comparing
         * with myNum.
         */
        public Integer needNum;
        public Integer myNum;
        public String collectionName;
    }
}
