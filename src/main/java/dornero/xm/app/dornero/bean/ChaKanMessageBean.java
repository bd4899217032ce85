/*
 * Holds one message item as six strings fixed by the constructor, with no setters. There are
 * getters for title, content, phone, bg_color and type_text; id is stored but has no getter.
 */
package dornero.xm.app.dornero.bean;

/**
 * 一条信息 (allList 返回的一项)
 */
public class ChaKanMessageBean {
    private String id;
    private String title;
    private String content;
    private String phone;
    private String bg_color;
    private String type_text;

    public ChaKanMessageBean(String id, String title, String content, String phone, String bg_color, String type_text) {
        this.id = id;
        this.title = title;
        this.content = content;
        this.phone = phone;
        this.bg_color = bg_color;
        this.type_text = type_text;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getPhone() {
        return phone;
    }

    public String getBg_color() {
        return bg_color;
    }

    public String getType_text() {
        return type_text;
    }
}
