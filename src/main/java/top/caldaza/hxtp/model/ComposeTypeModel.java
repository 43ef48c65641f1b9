/*
 * A tree node for compose kinds: each has a name, an id and child nodes of the same type.
 */
package top.caldaza.hxtp.model;

import java.util.List;

public class ComposeTypeModel {

    public String kindsName;
    public String autoId;
    public List<ComposeTypeModel> sonTypeList;

}
