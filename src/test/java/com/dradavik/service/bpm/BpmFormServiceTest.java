/*
 * Integration tests that drive the form service against a real database, using a fresh
 * organisation id per test instance so rows from other tests do not change the counts. Each test
 * creates forms through newForm and then covers one area: record CRUD and listings, edit
 * permission and logging, export, design saves that create and alter data tables, HTML import, or
 * paged data reads. Results are read back through the service, column metadata or raw JDBC.
 */
package com.dradavik.service.bpm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradavik.bean.account.Account;
import com.dradavik.bean.bpm.BpmForm;
import com.dradavik.bean.sys.PageParam;
import com.github.pagehelper.PageInfo;

import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;

import tk.mybatis.mapper.entity.Example;

@SpringBootTest
class BpmFormServiceTest {

    /**
     * HTML has a field a and a list field l with child column c1. HTML2 retitles a and c1, and
     * adds b and c2, so both comment updates and column additions are exercised.
     */
    private static final String HTML = "<input xtype='xinput' name='a' title='A'><div xtype='xlist' name='l' title='L' model='[{\"name\":\"c1\",\"title\":\"C1\"}]'></div>";
    private static final String HTML2 = "<input xtype='xinput' name='a' title='A2'><input xtype='xinput' name='b' title='B'><div xtype='xlist' name='l' title='L' model='[{\"name\":\"c1\",\"title\":\"C1b\"},{\"name\":\"c2\",\"title\":\"C2\"}]'></div>";

    /**
     * nanoTime in base 36 gives a short suffix per instance, which is appended to form ids and
     * table names so tables do not collide.
     */
    private final String orgId = "o" + Long.toString(System.nanoTime(), 36);

    @Autowired
    private BpmFormService bpmFormService;
    @Autowired
    private BpmTableService bpmTableService;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Every form starts with HTML and is inserted at once, so tests can read it back by formId.
     */
    private BpmForm newForm(String formId, String formType) {
        BpmForm bpmForm = new BpmForm();
        bpmForm.setFormId(formId + orgId);
        bpmForm.setOrgId(orgId);
        bpmForm.setFormTitle("form " + formId);
        bpmForm.setFormSort("sort");
        bpmForm.setFormType(formType);
        bpmForm.setTableName("t" + formId + orgId);
        bpmForm.setHtmlCode(HTML);
        bpmForm.setCreateUser("u1");
        bpmFormService.insertBpmForm(bpmForm);
        return bpmForm;
    }

    /**
     * Tests expect opFlag "1" to allow edits and imports and "0" to be refused.
     */
    private Account account(String opFlag) {
        Account account = new Account();
        account.setAccountId("u2");
        account.setOrgId(orgId);
        account.setOpFlag(opFlag);
        return account;
    }

    private BpmForm read(BpmForm bpmForm) {
        BpmForm key = new BpmForm();
        key.setFormId(bpmForm.getFormId());
        return bpmFormService.selectOneBpmForm(key);
    }

    /**
     * Drops columns with empty comments, which removes the uncommented head columns ID, RUN_ID and
     * ORG_ID.
     */
    private Map<String, String> comments(String tableName) {
        return bpmTableService.getTableColumn(tableName).stream().filter(column -> !column.get("COLUMN_COMMENT").isEmpty())
            .collect(Collectors.toMap(column -> column.get("COLUMN_NAME"), column -> column.get("COLUMN_COMMENT")));
    }

    private PageParam pageParam(int pageSize) {
        PageParam pageParam = new PageParam();
        pageParam.setPageNumber(1);
        pageParam.setPageSize(pageSize);
        pageParam.setOrgId(orgId);
        return pageParam;
    }

    @Test
    void formRecordsAndLists() {
        BpmForm bpmForm = newForm("f", "0");
        newForm("g", "0");
        Example example = new Example(BpmForm.class);
        example.createCriteria().andEqualTo("formId", bpmForm.getFormId());
        // A non-empty mobile HTML is what makes isExistMoblieHtmlCode return 1.
        bpmForm.setMobileHtmlCode("<p>");
        assertEquals(1, bpmFormService.updateBpmForm(bpmForm, example));
        assertEquals("<p>", bpmFormService.selectByExample(example).get(0).getMobileHtmlCode());
        assertEquals(1, bpmFormService.isExistMoblieHtmlCode(orgId, bpmForm.getFormId()));
        assertEquals(Map.of("id", bpmForm.getFormId(), "name", "form f", "pId", "sort"), bpmFormService.getBpmFormTree("sort", orgId).get(0));
        assertEquals(2, bpmFormService.getAllBpmFormListForSelect(orgId).size());
        // With page size 1 over the two forms in sort "sort", the total reports 2 while the page
        // holds one row.
        PageInfo<Map<String, String>> page = bpmFormService.getBpmFormListByBpmTypeId(pageParam(1), "sort");
        assertEquals(2, page.getTotal());
        assertEquals(1, page.getList().size());
        assertEquals(2, bpmFormService.getBpmFormListByBpmTypeId(orgId, "sort").size());
        assertEquals(1, bpmFormService.deleteBpmForm(read(bpmForm)));
        assertNull(read(bpmForm));
    }

    @Test
    void saveScriptAndStyle() {
        BpmForm bpmForm = newForm("f", "0");
        bpmForm.setScript("var x;");
        // Opflag "0" saves nothing and returns data 0, while "1" stores the script; two run-log
        // rows are expected afterwards.
        assertEquals(0, bpmFormService.doUpdateBpmForm(account("0"), bpmForm).getData());
        assertNull(read(bpmForm).getScript());
        assertEquals(1, bpmFormService.doUpdateBpmForm(account("1"), bpmForm).getData());
        assertEquals("var x;", read(bpmForm).getScript());
        assertEquals(2, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM bpm_run_log WHERE form_id = ?", Integer.class, bpmForm.getFormId()));
        // A blank form id matches no row and is expected to give status "500".
        bpmForm.setFormId(" ");
        assertEquals("500", bpmFormService.doUpdateBpmForm(account("1"), bpmForm).getStatus());
    }

    @Test
    void exportForm() throws Exception {
        BpmForm bpmForm = newForm("f", "0");
        bpmForm.setStyle("p{}");
        bpmForm.setScript("var x;");
        MockHttpServletResponse response = new MockHttpServletResponse();
        // Style and script are set only in memory, and the export is expected to put them in the
        // head before the body fields.
        bpmFormService.getFormFile(bpmForm, response);
        assertTrue(response.getContentAsString().matches("(?s).*<head>\\s*<style>p\\{}</style>\\s*<script>var x;</script>\\s*</head>.*name=\"a\".*"));
        assertTrue(response.getHeader("Content-Disposition").contains("form%20f.html"));
    }

    @Test
    void saveDesign() {
        BpmForm bpmForm = newForm("f", "0");
        String table = "B_" + bpmForm.getTableName();
        // Child tables are named B_C_ + table name + _ + the list field's name.
        String child = "B_C_" + bpmForm.getTableName() + "_l";
        // The first save creates the main table with a and l and the child table with c1,
        // commented by titles, and leaves mobile HTML unset.
        assertEquals("200", bpmFormService.updateBpmFormHtmlCode(account("1"), bpmForm).getStatus());
        assertEquals(Map.of("a", "A", "l", "L"), comments(table));
        assertEquals(Map.of("c1", "C1"), comments(child));
        assertNull(read(bpmForm).getMobileHtmlCode());
        // Existing mobile HTML makes the next save rebuild it from the fields, which the label and
        // input check confirms.
        jdbcTemplate.update("UPDATE bpm_form SET mobile_html_code = '<p>' WHERE form_id = ?", bpmForm.getFormId());
        bpmForm.setHtmlCode(HTML2);
        bpmFormService.updateBpmFormHtmlCode(account("1"), bpmForm);
        assertEquals(Map.of("a", "A2", "b", "B", "l", "L"), comments(table));
        assertEquals(Map.of("c1", "C1b", "c2", "C2"), comments(child));
        assertTrue(read(bpmForm).getMobileHtmlCode().contains("<label>B</label><input name=\"b\">"));
        // A form of type "1" and a blank form id are both expected to be refused.
        assertEquals("500", bpmFormService.updateBpmFormHtmlCode(account("1"), newForm("s", "1")).getStatus());
        bpmForm.setFormId(" ");
        assertEquals("500", bpmFormService.updateBpmFormHtmlCode(account("1"), bpmForm).getStatus());
    }

    @Test
    void importForm() throws Exception {
        BpmForm bpmForm = newForm("f", "0");
        // The file mixes style, a script containing a line comment, and HTML2 fields, so the
        // import must split the head parts from the body.
        byte[] file = ("<html><head><style>p{}</style><script>//c\nvar x;</script></head><body>" + HTML2 + "</body></html>").getBytes();
        MockMultipartFile html = new MockMultipartFile("file", "f.html", null, file);
        BpmForm system = newForm("s", "1");
        // A refused import, whether by opFlag "0" or into a type "1" form, must leave the script
        // unset.
        assertEquals("500", bpmFormService.importFormHtml(account("0"), bpmForm, html).getStatus());
        assertEquals("500", bpmFormService.importFormHtml(account("1"), system, html).getStatus());
        assertNull(read(bpmForm).getScript());
        assertNull(read(system).getScript());
        assertEquals("200", bpmFormService.importFormHtml(account("1"), bpmForm, html).getStatus());
        BpmForm saved = read(bpmForm);
        // Style and script are stored verbatim, newline included, and the stored HTML keeps body
        // fields without script tags.
        assertEquals("p{}//c\nvar x;", saved.getStyle() + saved.getScript());
        assertTrue(saved.getHtmlCode().contains("name=\"b\"") && !saved.getHtmlCode().contains("<script>"));
        assertEquals("B", comments("B_" + bpmForm.getTableName()).get("b"));
        assertEquals("500", bpmFormService.importFormHtml(account("1"), bpmForm, new MockMultipartFile("file", "f.txt", null, file)).getStatus());
    }

    @Test
    void readFormData() {
        BpmForm bpmForm = newForm("f", "0");
        bpmFormService.updateBpmFormHtmlCode(account("1"), bpmForm);
        // Three rows belong to this organisation (two of them for run r1) and one to another
        // organisation, so only three should be seen.
        jdbcTemplate.update("INSERT INTO B_" + bpmForm.getTableName() + " (RUN_ID, ORG_ID) VALUES ('r1', ?), ('r1', ?), ('r2', ?), ('r1', 'other')", orgId, orgId, orgId);
        // A BPM_LIST row for r1 makes its id narrow the data to the two r1 rows; listId 0 counts
        // all three.
        jdbcTemplate.update("INSERT INTO BPM_LIST (RUN_ID, ORG_ID) VALUES ('r1', ?)", orgId);
        Integer listId = jdbcTemplate.queryForObject("SELECT ID FROM BPM_LIST WHERE ORG_ID = ?", Integer.class, orgId);
        PageInfo<Map<String, Object>> all = bpmFormService.getAllFormData(pageParam(2), bpmForm, 0);
        assertEquals(3, all.getTotal());
        assertEquals(2, all.getList().size());
        assertEquals(2, bpmFormService.getAllFormData(pageParam(2), bpmForm, listId).getTotal());
        // Field a sits at index 1, so one title entry precedes the form's own fields.
        assertEquals(Map.of("field", "a", "title", "A", "width", "100px"), bpmFormService.getFormDataTitle(bpmForm).get(1));
        assertEquals(5, bpmFormService.getFormTableFields(bpmForm).getJSONArray("fieldsInfo").size());
    }
}
