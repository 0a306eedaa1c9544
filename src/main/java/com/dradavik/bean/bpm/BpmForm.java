/*
 * Persisted form definition in table bpm_form, keyed by formId. It holds desktop and mobile HTML,
 * script, style and the name of the data table the form fills.
 */
package com.dradavik.bean.bpm;

import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "bpm_form")
public class BpmForm {

    @Id
    private String formId;
    private String orgId;
    private String formTitle;
    private String formSort;
    private String formType;
    private String tableName;
    private String htmlCode;
    private String mobileHtmlCode;
    private String script;
    private String style;
    private String createUser;
}
