/*
 * Appends one bpm_run_log row per form edit. The organisation and account come from the Account,
 * and the time is the database's NOW().
 */
package com.dradavik.mapper.bpm;

import com.dradavik.bean.account.Account;

import org.apache.ibatis.annotations.Insert;

public interface BpmRunLogMapper {

    @Insert("INSERT INTO bpm_run_log (org_id, account_id, form_id, remark, create_time) VALUES (#{account.orgId}, #{account.accountId}, #{formId}, #{remark}, NOW())")
    int insertFormEditEvent(Account account, String formId, String remark);
}
