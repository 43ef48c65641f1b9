/*
 * Holds the detail of one goods item for display: images, names, bottom name/value rows, buyers,
 * price, stock, sale time and status.
 */
package top.caldaza.hxtp.model;

import java.util.List;

/**
 * <p>Description:商品详情</p>
 */

public class GoodsDetailBean {

    public Integer autoId;
    public String indexImage;
    public String brandName;
    public String ciName;
    public String collectionName;
    public String cgCode;
    public List<CollectionBottom> collectionBottomList;
    public String topShowSrc;
    public List<String> detailImage;
    public List<String> buyerList;
    public String shareUrl;
    public String ciStatus;
    public Integer sellNum;
    //是否可以购买
    public String canBuy;
    public String sellPrice;
    public String shareStatus;
    //限售时间
    public String sellTime;
    //库存
    public String totalNum;
    /**
     * Starts at 0 rather than null, unlike the other Integer fields, so unboxing it on a freshly
     * built instance cannot throw.
     */
    public Integer subSecond = 0;
    /**
     * 时间类型
     */
    public String topShowType;

    /**
     * A name/value pair, one for each row of collectionBottomList.
     */
    public static class CollectionBottom {
        public String name;
        public String value;
    }
}
