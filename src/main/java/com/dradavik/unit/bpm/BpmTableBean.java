/*
 * One form field: its xtype, its column name, the title used as the column comment, and a JSON
 * model listing child fields.
 */
package com.dradavik.unit.bpm;

import lombok.Data;

@Data
public class BpmTableBean {

    private String xType;
    private String fieldName;
    private String title;
    private String model;

    public String getxType() {
        return xType;
    }

    public void setxType(String xType) {
        this.xType = xType;
    }
}
