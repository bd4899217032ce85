/*
 * Holds one row of the user's release list as six strings. All are set by the constructor and
 * exposed only through getters, so a row never changes after it is made. F_Release_List_Bean
 * extends it with cate.
 */
package dornero.xm.app.dornero.bean;

/**
 * 我的发布列表的一行
 */
public class F_My_Release_List_Bean {
    private String title;
    private String subtitle;
    private String phone;
    private String boder;
    private String colors;
    private String time;

    public F_My_Release_List_Bean(String title, String subtitle, String phone, String boder, String colors, String time) {
        this.title = title;
        this.subtitle = subtitle;
        this.phone = phone;
        this.boder = boder;
        this.colors = colors;
        this.time = time;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getPhone() {
        return phone;
    }

    public String getBoder() {
        return boder;
    }

    public String getColors() {
        return colors;
    }

    public String getTime() {
        return time;
    }
}
