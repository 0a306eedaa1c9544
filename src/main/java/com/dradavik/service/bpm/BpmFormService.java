/*
 * Manages BPM form records through BpmFormMapper and keeps each form's data tables in line with
 * its markup. Every update is limited to the account's organisation; accounts whose opFlag is not
 * "1" may only touch forms they created. updateBpmFormHtmlCode parses the form's elements with
 * BpmTemplateUnit. It then creates or alters the main table "B_" + tableName and one child table
 * per "xlist" element, and updates column comments before writing the record back. importFormHtml
 * splits an uploaded page into style, script and markup and then runs the same path. The
 * transactional methods catch their own exceptions and mark the "generalTM" transaction
 * rollback-only instead of rethrowing.
 */
package com.dradavik.service.bpm;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dradavik.bean.account.Account;
import com.dradavik.bean.bpm.BpmForm;
import com.dradavik.bean.sys.PageParam;
import com.dradavik.mapper.bpm.BpmFormMapper;
import com.dradavik.unit.bpm.BpmTableBean;
import com.dradavik.unit.bpm.BpmTemplateUnit;
import com.dradavik.unit.fileutils.DownUtils;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.core136.common.retdataunit.RetDataBean;
import org.core136.common.retdataunit.RetDataTools;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.web.multipart.MultipartFile;

import tk.mybatis.mapper.entity.Example;

@Service
public class BpmFormService {

    /**
     * When this property equals "1", form edits are recorded through bpmRunLogService; any other
     * value skips logging.
     */
    @Value("${app.bpmlog}")
    private String bpmlog;
    @Autowired
    private BpmFormMapper bpmFormMapper;
    @Autowired
    private BpmTableService bpmTableService;
    @Autowired
    private BpmRunLogService bpmRunLogService;

    public List<BpmForm> selectByExample(Example example) {
        return bpmFormMapper.selectByExample(example);
    }

    public BpmForm selectOneBpmForm(BpmForm bpmForm) {
        return bpmFormMapper.selectOne(bpmForm);
    }

    public List<Map<String, Object>> getBpmFormTree(String sortTypeId, String orgId) {
        return bpmFormMapper.getBpmFormTree(sortTypeId, orgId);
    }

    public int insertBpmForm(BpmForm bpmForm) {
        return bpmFormMapper.insert(bpmForm);
    }

    public int deleteBpmForm(BpmForm bpmForm) {
        return bpmFormMapper.delete(bpmForm);
    }

    /**
     * Selective update: only non-null properties of bpmForm are written, to every row the example
     * matches.
     */
    public int updateBpmForm(BpmForm bpmForm, Example example) {
        return bpmFormMapper.updateByExampleSelective(bpmForm, example);
    }


    /**
     * Returns the number of updated rows as data; a form outside the caller's scope matches
     * nothing and still yields Ok with 0.
     */
    @Transactional(value = "generalTM")
    public RetDataBean doUpdateBpmForm(Account account, BpmForm bpmForm) {
        try {
            if (StringUtils.isBlank(bpmForm.getFormId())) {
                return RetDataTools.NotOk("请求参数有问题,请检查!");
            }
            Example example = new Example(BpmForm.class);
            if (account.getOpFlag().equals("1")) {
                example.createCriteria().andEqualTo("orgId", account.getOrgId()).andEqualTo("formId", bpmForm.getFormId());
            } else {
                example.createCriteria().andEqualTo("orgId", account.getOrgId()).andEqualTo("formId", bpmForm.getFormId()).andEqualTo("createUser", account.getAccountId());
            }
            if (bpmlog.equals("1")) {
                bpmRunLogService.formEditBpmEvent(account, bpmForm.getFormId(), "修改表单js,style脚本");
            }
            return RetDataTools.Ok("表单更新成功！", updateBpmForm(bpmForm, example));
        } catch (Exception e) {
            // The exception is swallowed here, so Spring would commit on its own; marking
            // rollback-only undoes the log entry and any partial update.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return RetDataTools.Error(e.getMessage());
        }
    }

    public List<Map<String, String>> getAllBpmFormListForSelect(String orgId) {
        return bpmFormMapper.getAllBpmFormListForSelect(orgId);
    }

    /**
     * @Title: updateBpmFormHtmlCode
     * @Description: 修改BPM表单内容
     */
    @Transactional(value = "generalTM")
    public RetDataBean updateBpmFormHtmlCode(Account account, BpmForm bpmForm) {
        try {
            if (StringUtils.isBlank(bpmForm.getFormId())) {
                return RetDataTools.NotOk("请求参数有问题,请检查!");
            }
            Example example = new Example(BpmForm.class);
            if (account.getOpFlag().equals("1")) {
                example.createCriteria().andEqualTo("orgId", account.getOrgId()).andEqualTo("formId", bpmForm.getFormId());
            } else {
                example.createCriteria().andEqualTo("orgId", account.getOrgId()).andEqualTo("createUser", account.getAccountId()).andEqualTo("formId", bpmForm.getFormId());
            }
            // Rights are checked before any table is created or altered, so a caller outside the
            // scope never changes the schema.
            if (bpmFormMapper.selectCountByExample(example) == 0) {
                return RetDataTools.NotOk("请求参数有问题,请检查!");
            }
            // Reloads the stored record so table name, form type and other fields come from the
            // database rather than the request.
            BpmForm newBpmForm = new BpmForm();
            newBpmForm.setFormId(bpmForm.getFormId());
            newBpmForm.setOrgId(bpmForm.getOrgId());
            newBpmForm = this.selectOneBpmForm(newBpmForm);
            // Forms with formType "1" are built-in and are refused before any table change.
            if (newBpmForm.getFormType().equals("1")) {
                return RetDataTools.NotOk("该表单为系统内置表单，不可修改，若需修改请与软件开发商联系!");
            }
            BpmTemplateUnit bpmTemplateUnit = new BpmTemplateUnit();
            // Only the submitted markup is taken from the request; elements are parsed from it
            // while every other field stays as stored.
            newBpmForm.setHtmlCode(bpmForm.getHtmlCode());
            List<BpmTableBean> elist = bpmTemplateUnit.getBpmElement(newBpmForm);
            Map<String, String> sqlMap = new HashMap<String, String>();
            List<BpmTableBean> clList = new ArrayList<>();
            // Each "xlist" element describes a child grid and gets its own table, handled after
            // the main table.
            for (int i = 0; i < elist.size(); i++) {
                if (elist.get(i).getxType().equals("xlist")) {
                    clList.add(elist.get(i));
                }
            }
            // isExistTable returns a non-blank value when the table exists, which selects the
            // alter path over the create path.
            if (StringUtils.isNotBlank(bpmTableService.isExistTable("B_" + newBpmForm.getTableName()))) {
                Map<String, List<Map<String, String>>> cMap = new HashMap<>();
                List<Map<String, String>> tableColumnList = bpmTableService.getTableColumn("B_" + newBpmForm.getTableName());
                cMap.put("B_" + newBpmForm.getTableName(), tableColumnList);
                // The existing columns are passed keyed by table name, and the generated column
                // text is read back under the same key; blank text means nothing to add.
                sqlMap = bpmTemplateUnit.getAlterTableColumn(newBpmForm, elist, cMap);
                String columnList = sqlMap.get("B_" + newBpmForm.getTableName());
                if (StringUtils.isNotBlank(columnList)) {
                    bpmTableService.alterBpmTable("B_" + newBpmForm.getTableName(), columnList);
                }
                // Runs whether or not columns were added, so comments follow changed element
                // titles too.
                List<Map<String, String>> alterCommentList = bpmTemplateUnit.getAlterTableColumnComment("B_" + newBpmForm.getTableName(), elist, tableColumnList);
                for (int j = 0; j < alterCommentList.size(); j++) {
                    Map<String, String> tmpMap = alterCommentList.get(j);
                    bpmTableService.alterBpmTableFieldComment(tmpMap.get("tableName"), tmpMap.get("columnName"), tmpMap.get("dataType"), tmpMap.get("remark"));
                }

            } else {
                sqlMap = bpmTemplateUnit.getCreateTableSql(newBpmForm, elist);
                // The lookup key here is upper-cased, e.g. tableName "leave" gives key "B_LEAVE",
                // while the table is created as "B_leave".
                String columnList = sqlMap.get("B_" + newBpmForm.getTableName().toUpperCase());
                if (StringUtils.isNotBlank(columnList)) {
                    bpmTableService.createBpmTable("B_" + newBpmForm.getTableName(), columnList);
                }
            }
            // Child table names join the form's table name and the element's field name, e.g.
            // "leave" and "items" give "B_C_leave_items".
            for (int i = 0; i < clList.size(); i++) {
                BpmTableBean bpmTableBean = clList.get(i);
                if (StringUtils.isNotBlank(bpmTableService.isExistTable("B_C_" + newBpmForm.getTableName() + "_" + bpmTableBean.getFieldName()))) {
                    List<Map<String, String>> childFieldList = bpmTableService.getTableColumn("B_C_" + newBpmForm.getTableName() + "_" + bpmTableBean.getFieldName());
                    // The element's model is a JSON array of child columns; it drives both the
                    // added columns and the comment updates.
                    JSONArray jsonArr = JSONArray.parseArray(bpmTableBean.getModel());
                    String alterChildColumnList = bpmTemplateUnit.getAlterChildTableSql(jsonArr, childFieldList);
                    if (StringUtils.isNotBlank(alterChildColumnList)) {
                        bpmTableService.alterBpmTable("B_C_" + newBpmForm.getTableName() + "_" + bpmTableBean.getFieldName(), alterChildColumnList);
                    }
                    List<BpmTableBean> childBpmTableBeanList = bpmTemplateUnit.getBpmTableBeanListByJSONArray(jsonArr);
                    List<Map<String, String>> alterCommentList = bpmTemplateUnit.getAlterTableColumnComment("B_C_" + newBpmForm.getTableName() + "_" + bpmTableBean.getFieldName(), childBpmTableBeanList, childFieldList);
                    for (int j = 0; j < alterCommentList.size(); j++) {
                        Map<String, String> tmpMap = alterCommentList.get(j);
                        bpmTableService.alterBpmTableFieldComment(tmpMap.get("tableName"), tmpMap.get("columnName"), tmpMap.get("dataType"), tmpMap.get("remark"));
                    }
                } else {
                    String createChildColumnList = bpmTemplateUnit.getCreateChildTableSql(bpmTableBean);
                    if (StringUtils.isNotBlank(createChildColumnList)) {
                        bpmTableService.createBpmTable("B_C_" + newBpmForm.getTableName() + "_" + bpmTableBean.getFieldName(), createChildColumnList);
                    }
                }
            }
            // Logged only after every table step succeeded, so a failure earlier leaves no success
            // entry.
            if (bpmlog.equals("1")) {
                bpmRunLogService.formEditBpmEvent(account, bpmForm.getFormId(), "BPM表单内容修改成功");
            }
            // Mobile markup is rebuilt from the same elements only when the form already has
            // mobile markup (count above 0).
            if (isExistMoblieHtmlCode(newBpmForm.getOrgId(), newBpmForm.getFormId()) > 0) {
                newBpmForm.setMobileHtmlCode(bpmTemplateUnit.getBpmMobileHtmlCode(elist));
            }
            // newBpmForm carries the stored fields plus the new markup, written under the scope
            // example built above.
            return RetDataTools.Ok("表单更新成功！", updateBpmForm(newBpmForm, example));
        } catch (Exception e) {
            e.printStackTrace();
            // Any table step throwing lands here; the record update is rolled back with the rest
            // of the transaction.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return RetDataTools.Error(e.getMessage());
        }
    }

    public List<Map<String, String>> getBpmFormListByBpmTypeId(String orgId, String bpmTypeId) {
        return bpmFormMapper.getBpmFormListByBpmTypeId(orgId, bpmTypeId);
    }

    public PageInfo<Map<String, String>> getBpmFormListByBpmTypeId(PageParam pageParam, String bpmTypeId) {
        // PageHelper paging applies only to the next query on this thread, so startPage must
        // directly precede the list call.
        PageHelper.startPage(pageParam.getPageNumber(), pageParam.getPageSize(), pageParam.getOrderBy());
        List<Map<String, String>> datalist = getBpmFormListByBpmTypeId(pageParam.getOrgId(), bpmTypeId);
        PageInfo<Map<String, String>> pageInfo = new PageInfo<>(datalist);
        return pageInfo;
    }

    /**
     * @Title: getAllFormData
     * @Description: 获取表单数据表中的数据，id不为0时只取对应流程的数据
     */
    public PageInfo<Map<String, Object>> getAllFormData(PageParam pageParam, BpmForm bpmForm, Integer id) {
        // With an id, rows are limited to the RUN_ID of that BPM_LIST entry; single quotes in
        // orgId are doubled, e.g. "a'b" becomes 'a''b', and id is an Integer concatenated as a
        // number.
        String whereStr = "";
        if (id != null && id != 0) {
            whereStr = "AND RUN_ID=(SELECT R.RUN_ID FROM BPM_LIST R WHERE R.ORG_ID='" + StringUtils.replace(bpmForm.getOrgId(), "'", "''") + "' AND R.ID=" + id + ")";
        }
        String tableName = bpmForm.getTableName();
        // Started right before getTableDataList so the paging hits that query and not the subquery
        // build.
        PageHelper.startPage(pageParam.getPageNumber(), pageParam.getPageSize(), pageParam.getOrderBy());
        List<Map<String, Object>> datalist = bpmTableService.getTableDataList("*", tableName, bpmForm.getOrgId(), whereStr);
        PageInfo<Map<String, Object>> pageInfo = new PageInfo<>(datalist);
        return pageInfo;
    }


    /**
     * Builds grid column definitions: RUN_ID first, then one column per parsed element in parse
     * order, each 100px wide.
     */
    public JSONArray getFormDataTitle(BpmForm bpmForm) {
        JSONArray jsonArr = new JSONArray();
        BpmTemplateUnit bpmTemplateUnit = new BpmTemplateUnit();
        List<BpmTableBean> bpmTableBeanList = bpmTemplateUnit.getBpmElement(bpmForm);
        Map<String, String> tmpMap = new HashMap<>();
        tmpMap.put("field", "RUN_ID");
        tmpMap.put("title", "BPM流水标识");
        tmpMap.put("width", "100px");
        jsonArr.add(tmpMap);
        for (int i = 0; i < bpmTableBeanList.size(); i++) {
            tmpMap = new HashMap<>();
            tmpMap.put("field", bpmTableBeanList.get(i).getFieldName());
            tmpMap.put("title", bpmTableBeanList.get(i).getTitle());
            tmpMap.put("width", "100px");
            jsonArr.add(tmpMap);
        }
        return jsonArr;
    }

    /**
     * @Title: getFormTableFields
     * @Description: 获取表单数据表的字段
     */
    public JSONObject getFormTableFields(BpmForm bpmForm) {
        JSONObject json = new JSONObject();
        // The reported name is upper-cased, e.g. "leave" gives "B_LEAVE", while the column lookup
        // below uses "b_leave" as written.
        json.put("tableName", ("b_" + bpmForm.getTableName()).toUpperCase());
        json.put("formTitle", bpmForm.getFormTitle());
        json.put("fieldsInfo", bpmTableService.getTableColumn(("b_" + bpmForm.getTableName())));
        return json;
    }

    /**
     * Rebuilds a standalone page by putting the stored style and script back into the head, then
     * sends it as "<formTitle>.html".
     */
    public void getFormFile(BpmForm bpmForm, HttpServletResponse response) {
        String script = bpmForm.getScript();
        String style = bpmForm.getStyle();
        String bpmFormHtml = bpmForm.getHtmlCode();
        // Jsoup.parse wraps a fragment in a full document with head and body, so the head
        // selection below always finds an element.
        Document htmlDoc = Jsoup.parse(bpmFormHtml);
        if (StringUtils.isNotBlank(style)) {
            htmlDoc.select("head").append("<style>" + style + "</style>");
        }
        if (StringUtils.isNotBlank(script)) {
            htmlDoc.select("head").append("<script>" + script + "</script>");
        }
        DownUtils downUtils = new DownUtils();
        downUtils.downloadForString(htmlDoc.html(), bpmForm.getFormTitle() + ".html", response);
    }

    @Transactional(value = "generalTM")
    public RetDataBean importFormHtml(Account account, BpmForm bpmForm, MultipartFile file) throws IOException {
        // Only names ending in ".html" are accepted; the check is case-sensitive, so ".HTML" falls
        // through to the error.
        if (file.getOriginalFilename().endsWith(".html")) {
            InputStream is = file.getInputStream();
            // No charset is given, so the upload is decoded with the platform default charset.
            InputStreamReader inputStreamReader = new InputStreamReader(is);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            StringBuffer sb = new StringBuffer();
            String text = null;
            while ((text = bufferedReader.readLine()) != null) {
                sb.append(text).append("\n");
            }
            bufferedReader.close();
            Document htmlDoc = Jsoup.parse(sb.toString());
            // Elements.html() joins the inner content of every matching tag with newlines, so
            // several style or script blocks become one string each.
            String style = htmlDoc.select("style").html();
            String script = htmlDoc.select("script").html();
            bpmForm.setScript(script);
            bpmForm.setStyle(style);
            // Removed after extraction so htmlCode keeps only the markup; style and script live in
            // their own fields.
            htmlDoc.select("style").remove();
            htmlDoc.select("script").remove();
            bpmForm.setHtmlCode(htmlDoc.html());
            Example example = new Example(BpmForm.class);
            // Built-in forms (formType "1") are excluded here, and non-opFlag accounts are further
            // limited to forms they created.
            Example.Criteria criteria = example.createCriteria().andEqualTo("orgId", account.getOrgId()).andEqualTo("formId", bpmForm.getFormId()).andNotEqualTo("formType", "1");
            if (!account.getOpFlag().equals("1")) {
                criteria.andEqualTo("createUser", account.getAccountId());
            }
            // First writes script, style and markup; the call below then re-checks rights, syncs
            // the tables and writes the markup again. Being an internal call, it runs inside this
            // method's transaction.
            this.updateBpmForm(bpmForm, example);
            return this.updateBpmFormHtmlCode(account, bpmForm);
        }
        // Nothing is read or written for other file names.
        return RetDataTools.NotOk("导入的BPM表单文件格式不正确!");
    }

    /**
     * @Title: isExistMoblieHtmlCode
     * @Description: 判断有没有手机端表单数据
     */
    public int isExistMoblieHtmlCode(String orgId, String formId) {
        // Returns a count, which callers test against 0 rather than as a boolean.
        return bpmFormMapper.isExistMoblieHtmlCode(orgId, formId);
    }
}
