/*
 * Adds cate to the six fields of F_My_Release_List_Bean.
 */
package dornero.xm.app.dornero.bean;

/**
 * 信息列表的一行: 我的发布的一行再加分类
 */
public class F_Release_List_Bean extends F_My_Release_List_Bean {
    private String cate;

    /**
     * The argument order differs from the parent's: cate comes before time here, while the parent
     * takes time last.
     */
    public F_Release_List_Bean(String title, String subtitle, String phone, String boder, String colors, String cate, String time) {
        super(title, subtitle, phone, boder, colors, time);
        this.cate = cate;
    }

    public String getCate() {
        return cate;
    }
}
