/*
 * Holds four strings set by the constructor. subNum is kept as a string, so any arithmetic on it
 * needs parsing first.
 */
package dornero.xm.app.dornero.bean;

/**
 * 分类: 标题, 颜色 (desc), 数量和 id
 */
public class ReleaseTwoBean {
    private String title;
    private String colors;
    private String subNum;
    private String id;

    public ReleaseTwoBean(String title, String colors, String subNum, String id) {
        this.title = title;
        this.colors = colors;
        this.subNum = subNum;
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getColors() {
        return colors;
    }

    public String getSubNum() {
        return subNum;
    }

    public String getId() {
        return id;
    }
}
