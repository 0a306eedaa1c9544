/*
 * Turns a form's HTML design into MySQL DDL for its data tables. getBpmElement parses the HTML
 * with jsoup and collects each element carrying an xtype attribute, while a field whose model
 * holds a JSON array yields child fields through getBpmTableBeanListByJSONArray. The create and
 * alter builders share getColumnSql, which emits one TEXT column per field commented with its
 * title. When given the existing columns, it skips names already present. Comment differences and
 * a plain mobile layout are derived from the same field list.
 */
package com.dradavik.unit.bpm;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dradavik.bean.bpm.BpmForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class BpmTemplateUnit {

    /**
     * These fixed leading columns start every generated table; field columns follow after a ", "
     * separator because no trailing comma is stored here.
     */
    private static final String TABLE_HEAD = "ID INT AUTO_INCREMENT PRIMARY KEY, RUN_ID VARCHAR(50), ORG_ID VARCHAR(50)";

    /**
     * @Title: getBpmElement
     * @Description: 取表单HTML中带xtype属性的字段
     */
    public List<BpmTableBean> getBpmElement(BpmForm bpmForm) {
        List<BpmTableBean> list = new ArrayList<>();
        // Elements are matched in document order, so columns follow field order, and jsoup's attr
        // returns "" rather than null for an absent attribute.
        for (Element element : Jsoup.parse(bpmForm.getHtmlCode()).select("[xtype]")) {
            BpmTableBean bpmTableBean = new BpmTableBean();
            bpmTableBean.setxType(element.attr("xtype"));
            bpmTableBean.setFieldName(element.attr("name"));
            bpmTableBean.setTitle(element.attr("title"));
            bpmTableBean.setModel(element.attr("model"));
            list.add(bpmTableBean);
        }
        return list;
    }

    public List<BpmTableBean> getBpmTableBeanListByJSONArray(JSONArray jsonArr) {
        List<BpmTableBean> list = new ArrayList<>();
        // Only name and title are read; each element must be a JSON object, and fastjson's
        // getString yields null for an absent key.
        for (int i = 0; i < jsonArr.size(); i++) {
            JSONObject json = jsonArr.getJSONObject(i);
            BpmTableBean bpmTableBean = new BpmTableBean();
            bpmTableBean.setFieldName(json.getString("name"));
            bpmTableBean.setTitle(json.getString("title"));
            list.add(bpmTableBean);
        }
        return list;
    }

    public Map<String, String> getCreateTableSql(BpmForm bpmForm, List<BpmTableBean> list) {
        Map<String, String> sqlMap = new HashMap<>();
        // Example: table name orders with fields a and b gives key B_ORDERS and value TABLE_HEAD +
        // ", `a` TEXT COMMENT 'A', `b` TEXT COMMENT 'B'". The key is upper-cased here but keeps
        // its case in getAlterTableColumn.
        sqlMap.put("B_" + bpmForm.getTableName().toUpperCase(), TABLE_HEAD + getColumnSql(list, null, ", "));
        return sqlMap;
    }

    public String getCreateChildTableSql(BpmTableBean bpmTableBean) {
        // The field's model must be a JSON array of name/title objects; the child table gets the
        // same head columns plus one column per entry.
        return TABLE_HEAD + getColumnSql(getBpmTableBeanListByJSONArray(JSONArray.parseArray(bpmTableBean.getModel())), null, ", ");
    }

    public Map<String, String> getAlterTableColumn(BpmForm bpmForm, List<BpmTableBean> list, Map<String, List<Map<String, String>>> cMap) {
        String tableName = "B_" + bpmForm.getTableName();
        Map<String, String> sqlMap = new HashMap<>();
        // cMap is keyed by "B_" + table name. Example: existing column a with fields a and b gives
        // "ADD COLUMN `b` TEXT COMMENT 'B'" once the leading ", " is stripped, and an empty string
        // when nothing is new.
        sqlMap.put(tableName, getColumnSql(list, cMap.get(tableName), ", ADD COLUMN ").replaceFirst("^, ", ""));
        return sqlMap;
    }

    public String getAlterChildTableSql(JSONArray jsonArr, List<Map<String, String>> columnList) {
        // Same as getAlterTableColumn for a child table. Example: existing c1 with model entries
        // c1 and c2 gives "ADD COLUMN `c2` TEXT COMMENT 'C2'".
        return getColumnSql(getBpmTableBeanListByJSONArray(jsonArr), columnList, ", ADD COLUMN ").replaceFirst("^, ", "");
    }

    /**
     * @Title: getAlterTableColumnComment
     * @Description: 已有字段中备注与字段标题不同的，返回需修改的备注
     */
    public List<Map<String, String>> getAlterTableColumnComment(String tableName, List<BpmTableBean> list, List<Map<String, String>> columnList) {
        List<Map<String, String>> commentList = new ArrayList<>();
        // Every column is compared with every field, with names matched ignoring case and comments
        // exactly. Example: column a commented A against field a titled A2 yields one entry with
        // remark A2. The column type is kept because MODIFY must restate it.
        for (Map<String, String> column : columnList) {
            for (BpmTableBean bpmTableBean : list) {
                if (column.get("COLUMN_NAME").equalsIgnoreCase(bpmTableBean.getFieldName()) && !column.get("COLUMN_COMMENT").equals(bpmTableBean.getTitle())) {
                    Map<String, String> tmpMap = new HashMap<>();
                    tmpMap.put("tableName", tableName);
                    tmpMap.put("columnName", column.get("COLUMN_NAME"));
                    tmpMap.put("dataType", column.get("COLUMN_TYPE"));
                    tmpMap.put("remark", bpmTableBean.getTitle());
                    commentList.add(tmpMap);
                }
            }
        }
        return commentList;
    }

    public String getBpmMobileHtmlCode(List<BpmTableBean> list) {
        // Each field becomes a div row holding a label with its title and an input named after it.
        // html() returns only the inner rows, without this wrapper.
        Element form = new Element("div");
        for (BpmTableBean bpmTableBean : list) {
            Element row = form.appendElement("div");
            row.appendElement("label").text(bpmTableBean.getTitle());
            row.appendElement("input").attr("name", bpmTableBean.getFieldName());
        }
        return form.html();
    }

    /**
     * 每个字段一列TEXT，以标题为备注；columnList 不为空时跳过其中已有的字段
     */
    private String getColumnSql(List<BpmTableBean> list, List<Map<String, String>> columnList, String separator) {
        StringBuilder sb = new StringBuilder();
        for (BpmTableBean bpmTableBean : list) {
            // A null columnList emits every field; otherwise a field is skipped when any existing
            // COLUMN_NAME equals its name ignoring case.
            if (columnList == null || columnList.stream().noneMatch(column -> column.get("COLUMN_NAME").equalsIgnoreCase(bpmTableBean.getFieldName()))) {
                // Doubling backslashes and single quotes keeps the title inside the quoted COMMENT
                // literal, so It's becomes It''s. The title must not be null.
                String remark = bpmTableBean.getTitle().replace("\\", "\\\\").replace("'", "''");
                // Every column is TEXT whatever the xtype, and the separator comes before each
                // entry, so a non-empty result starts with it.
                sb.append(separator).append('`').append(bpmTableBean.getFieldName()).append("` TEXT COMMENT '").append(remark).append('\'');
            }
        }
        return sb.toString();
    }
}
