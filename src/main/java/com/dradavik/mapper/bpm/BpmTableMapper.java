/*
 * Inspects and reshapes form data tables. Existence and column lookups go through
 * information_schema for the current database, DDL is built from caller-supplied fragments, and
 * reads come from B_-prefixed tables.
 */
package com.dradavik.mapper.bpm;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface BpmTableMapper {

    /**
     * Returns the table name itself when the table exists in the current schema, otherwise null.
     */
    @Select("SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = #{tableName}")
    String isExistTable(String tableName);

    @Select("SELECT COLUMN_NAME, COLUMN_TYPE, COLUMN_COMMENT FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = #{tableName} ORDER BY ORDINAL_POSITION")
    List<Map<String, String>> getTableColumn(String tableName);

    /**
     * ${} splices text verbatim while #{} binds a value, so the table name and column list must
     * already be valid SQL.
     */
    @Update("CREATE TABLE ${tableName} (${columns})")
    void createBpmTable(String tableName, String columns);

    @Update("ALTER TABLE ${tableName} ${columns}")
    void alterBpmTable(String tableName, String columns);

    @Update("ALTER TABLE ${tableName} MODIFY `${columnName}` ${dataType} COMMENT #{remark}")
    void alterBpmTableFieldComment(String tableName, String columnName, String dataType, String remark);

    /**
     * whereStr follows the organisation filter directly, so it must be empty or start with a
     * connective such as AND.
     */
    @Select("SELECT ${fields} FROM B_${tableName} WHERE ORG_ID = #{orgId} ${whereStr}")
    List<Map<String, Object>> getTableDataList(String fields, String tableName, String orgId, String whereStr);
}
