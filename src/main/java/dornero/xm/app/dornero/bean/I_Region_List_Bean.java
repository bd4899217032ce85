/*
 * Wraps the single text of one region row.
 */
package dornero.xm.app.dornero.bean;

/**
 * 地区列表的一行
 */
public class I_Region_List_Bean {
    private String text;

    public I_Region_List_Bean(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
