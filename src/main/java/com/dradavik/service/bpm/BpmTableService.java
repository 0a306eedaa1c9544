/*
 * Passes data-table lookups, DDL and data reads straight to the table mapper, with no checks or
 * changes in between. Callers must therefore supply prepared table names and SQL fragments.
 */
package com.dradavik.service.bpm;

import com.dradavik.mapper.bpm.BpmTableMapper;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BpmTableService {

    @Autowired
    private BpmTableMapper bpmTableMapper;

    /**
     * A null result means the table is absent; otherwise the name is echoed back.
     */
    public String isExistTable(String tableName) {
        return bpmTableMapper.isExistTable(tableName);
    }

    public List<Map<String, String>> getTableColumn(String tableName) {
        return bpmTableMapper.getTableColumn(tableName);
    }

    /**
     * columns is the full comma-separated list of column definitions that goes inside the CREATE
     * TABLE parentheses.
     */
    public void createBpmTable(String tableName, String columns) {
        bpmTableMapper.createBpmTable(tableName, columns);
    }

    /**
     * columns is everything after ALTER TABLE name, for example ADD COLUMN clauses joined by
     * commas.
     */
    public void alterBpmTable(String tableName, String columns) {
        bpmTableMapper.alterBpmTable(tableName, columns);
    }

    public void alterBpmTableFieldComment(String tableName, String columnName, String dataType, String remark) {
        bpmTableMapper.alterBpmTableFieldComment(tableName, columnName, dataType, remark);
    }

    /**
     * @Title: getTableDataList
     * @Description: 取表单数据表 B_tableName 中本机构的数据，whereStr 为附加条件
     */
    public List<Map<String, Object>> getTableDataList(String fields, String tableName, String orgId, String whereStr) {
        return bpmTableMapper.getTableDataList(fields, tableName, orgId, whereStr);
    }
}
