/*
 * Carries the user's collection entries; the constructor creates the list empty, so a new instance
 * is never null.
 */
package top.caldaza.hxtp.model;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Description:用户收藏</p>
 */

public class UserCollectionBean {
    public List<Collection> collectionList;

    public UserCollectionBean() {
        collectionList = new ArrayList<>();
    }

    /**
     * One entry, holding both ucgId and cgId along with the name, image and date.
     */
    public static class Collection {
        public String ucgId;
        public String cgId;
        public String cgName;
        public String cgImage;
        public String cgDate;
    }
}
