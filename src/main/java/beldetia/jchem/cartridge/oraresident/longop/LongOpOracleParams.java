/*
 * Holds the rindex and slno values that are passed to the session long-operation call and written
 * back from it between updates. rindex starts at -1 and slno at null, and toString prints either
 * null field as "null".
 */
package beldetia.jchem.cartridge.oraresident.longop;

public class LongOpOracleParams {

    private Integer rindex = Integer.valueOf(-1);
    private Integer slno = null;

    public LongOpOracleParams() {}

    public void setRindex(Integer rindex) {
        this.rindex = rindex;
    }

    public Integer getRindex() {
        return rindex;
    }

    public void setSlno(Integer slno) {
        this.slno = slno;
    }

    public Integer getSlno() {
        return slno;
    }

    @Override
    public String toString() {
        return "rindex: " +
                (rindex == null ? "null" : rindex.toString()) +
                ", slno: " +
                (slno == null ? "null" : slno.toString());
    }
}
