/*
 * Holds an owned item's detail together with its circulation history, where each entry is a hash,
 * a phone and a hash time.
 */
package top.caldaza.hxtp.model;

import java.util.List;

/**
 * <p>Description:订单详情</p>
 */

public class OrderNFTDetailBean {
    public String nftStatus;
    public String brandName;
    public String indexImage;
    public String cgName;
    public String collectionGoodsId;
    public String nftNumber;
    public String collectionUserPhone;
    public List<NftCirculation> nftCirculationList;

    public static class NftCirculation {
        public String nftHash;
        public String phone;
        public String nftHashTime;
    }
}
