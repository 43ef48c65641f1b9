/*
 * Carries the home-page list of collection items. Each item has images, names, total and sold
 * counts as boxed Integers, a price, a status and a sell time.
 */
package top.caldaza.hxtp.model;

import java.util.List;

/**
 * <p>Description:首页商品信息</p>
 */

public class IndexCollectionBean {

    public List<CollectionBean> indexCollectionBeanList;

    public static class CollectionBean {
        public String autoId;
        public String indexImage;
        public String collectionName;
        public Integer totalNum;
        public String ciCover;
        public String ciName;
        public Integer sellNum;
        public String sellPrice;
        public String ciStatus;
        public String sellTime;
    }
}
