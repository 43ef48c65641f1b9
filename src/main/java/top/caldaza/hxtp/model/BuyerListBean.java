/*
 * Carries a list of buyers, each with a phone, an avatar and a buy time.
 */
package top.caldaza.hxtp.model;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Description:购买的数据</p>
 */

public class BuyerListBean {
    public List<CollectionBuyer> collectionBuyerList;

    /**
     * Starts the list empty rather than null, so a new instance can be iterated or added to
     * without a null check.
     */
    public BuyerListBean() {
        collectionBuyerList = new ArrayList<>();
    }

    public static class CollectionBuyer {
        public String userPhone;
        public String avatar;
        public String buyTime;
    }
}
