/*
 * Holds three strings, city_id, parent_id and city_name, set once by the constructor and read
 * through getters. Nothing here changes or checks them.
 */
package dornero.xm.app.dornero.bean;

/**
 * 省市数据
 */
public class CityBean {
    private String city_id;
    private String parent_id;
    private String city_name;

    public CityBean(String city_id, String parent_id, String city_name) {
        this.city_id = city_id;
        this.parent_id = parent_id;
        this.city_name = city_name;
    }

    public String getCity_id() {
        return city_id;
    }

    public String getParent_id() {
        return parent_id;
    }

    public String getCity_name() {
        return city_name;
    }
}
