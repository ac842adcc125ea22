/*
 * Pairs a name with an address. equals() and hashCode() compare both fields and treat null as a
 * value. So two beans with the same name and null addresses are equal, and both hash to 31 ×
 * name.hashCode().
 */
package com.melbelio.jinxingda.bean;

public class BlueBean {

    public String name;
    public String address;

    public BlueBean(String name, String address) {
        this.name = name;
        this.address = address;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BlueBean blueBean = (BlueBean) o;

        if (name != null ? !name.equals(blueBean.name) : blueBean.name != null) return false;
        return address != null ? address.equals(blueBean.address) : blueBean.address == null;

    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (address != null ? address.hashCode() : 0);
        return result;
    }
}
