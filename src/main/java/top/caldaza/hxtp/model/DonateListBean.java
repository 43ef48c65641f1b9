/*
 * One row of a donation list: the collection name, id and image, the order id and the pay time.
 */
package top.caldaza.hxtp.model;

public class DonateListBean {

    public String cgName;
    public String cgId;
    public String orderRandomId;
    public String payTime;
    public String cgIndexImage;

}
