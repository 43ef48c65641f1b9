/*
 * A record of five strings naming a collection and its images.
 */
package top.caldaza.hxtp.model;

public class CollComposeBean {
    public String indexImage;
    public String collectionName;
    public String ciCover;
    public String ciName;
    public String cgId;
}
