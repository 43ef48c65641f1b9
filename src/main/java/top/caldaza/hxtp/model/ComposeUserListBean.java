/*
 * Carries a list of compose records, each a user phone, compose time and avatar; the list starts
 * null.
 */
package top.caldaza.hxtp.model;

import java.util.List;

/**
 * <p>Description:合成的数据</p>
 */

public class ComposeUserListBean {
    public List<CollectionComposeBean> collectionComposeBeanList;

    public static class CollectionComposeBean {
        public String userPhone;
        public String composeTime;
        public String avatar;
    }
}
