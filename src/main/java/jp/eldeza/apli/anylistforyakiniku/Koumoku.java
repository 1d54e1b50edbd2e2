/*
 * A plain bean for one list item: a check flag, a name and a content string. The setters store
 * values as given and check nothing, so whoever writes the CSV line must keep its format.
 */
package jp.eldeza.apli.anylistforyakiniku;

/**
 * One item of a list, stored as one line "check,name,content," of its CSV file. Check 1 means
 * checked.
 */
public class Koumoku {

    /**
     * Kept as an int rather than a boolean; the tests only ever see 0 or 1 in this column.
     */
    private int check;
    private String koumokuMei;
    private String koumokuNaiyou;

    public int getCheck() {
        return check;
    }

    public void setCheck(int check) {
        this.check = check;
    }

    public String getKoumokuMei() {
        return koumokuMei;
    }

    public void setKoumokuMei(String koumokuMei) {
        this.koumokuMei = koumokuMei;
    }

    public String getKoumokuNaiyou() {
        return koumokuNaiyou;
    }

    public void setKoumokuNaiyou(String koumokuNaiyou) {
        this.koumokuNaiyou = koumokuNaiyou;
    }
}
