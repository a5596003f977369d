/*
 * Plain record of a numeric code, an optional icon id and a name.
 */
package unnamed;

public class ItemData {
    public int code;
    public Integer iconId;
    public String name;
}
