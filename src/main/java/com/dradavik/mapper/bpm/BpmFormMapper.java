/*
 * Gives generic CRUD on bpm_form through the tk.mybatis Mapper base, plus hand-written queries.
 * Each query is scoped to one organisation and returns rows as maps keyed by the SQL aliases.
 */
package com.dradavik.mapper.bpm;

import com.dradavik.bean.bpm.BpmForm;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Select;

import tk.mybatis.mapper.common.Mapper;

public interface BpmFormMapper extends Mapper<BpmForm> {

    /**
     * The aliases id, name and pId turn each row into a tree node whose parent is the form's sort.
     */
    @Select("SELECT form_id AS id, form_title AS name, form_sort AS pId FROM bpm_form WHERE form_sort = #{sortTypeId} AND org_id = #{orgId}")
    List<Map<String, Object>> getBpmFormTree(String sortTypeId, String orgId);

    @Select("SELECT form_id AS formId, form_title AS formTitle FROM bpm_form WHERE org_id = #{orgId}")
    List<Map<String, String>> getAllBpmFormListForSelect(String orgId);

    @Select("SELECT form_id AS formId, form_title AS formTitle, table_name AS tableName FROM bpm_form WHERE org_id = #{orgId} AND form_sort = #{bpmTypeId}")
    List<Map<String, String>> getBpmFormListByBpmTypeId(String orgId, String bpmTypeId);

    /**
     * A NULL mobile_html_code fails the != '' test in SQL, so both unset and empty mobile HTML
     * count as 0.
     */
    @Select("SELECT COUNT(*) FROM bpm_form WHERE org_id = #{orgId} AND form_id = #{formId} AND mobile_html_code != ''")
    int isExistMoblieHtmlCode(String orgId, String formId);
}
