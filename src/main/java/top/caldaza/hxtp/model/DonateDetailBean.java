/*
 * A record of one donation order: the collection, order id, pay time and charge, the giving user,
 * and the receiver's id, name and phone.
 */
package top.caldaza.hxtp.model;

public class DonateDetailBean {
    public String cgId;
    public String collectionName;
    public String indexImage;
    public String orderRandomId;
    public String payTime;
    public String increaseCharge;
    public String userId;
    public String userName;
    public String userPhone;
    public Integer doneeId;
    public String doneeName;
    public String doneePhone;

}
